/*
 * A null-aware emptiness test and plain string concatenation.
 */
package com.pelverel.email2018.util;

/**
 * String helpers.
 */
public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String concat(String first, String second) {
        // A null argument turns into the text "null", so concat(null, "x") gives "nullx".
        return first + second;
    }
}

/*
 * Null-tolerant emptiness check for lists of any element type.
 */
package com.pelverel.email2018.util;

import java.util.List;

/**
 * List helpers.
 */
public class ListUtils {

    /** True for a null or empty list. */
    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }
}

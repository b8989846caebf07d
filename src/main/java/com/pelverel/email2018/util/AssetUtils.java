/*
 * Loads one asset completely into memory as a String.
 */
package com.pelverel.email2018.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files from the app's assets.
 */
public class AssetUtils {

    /** The whole asset as UTF-8 text; a missing asset throws IOException. */
    public static String readAsset(Context context, String name) throws IOException {
        // try-with-resources closes the stream both on success and when a read throws.
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once at the end keeps multi-byte UTF-8 characters whole even when they
            // straddle two 4096-byte reads.
            return out.toString("UTF-8");
        }
    }
}

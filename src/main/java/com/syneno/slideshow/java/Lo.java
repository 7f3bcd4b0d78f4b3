/*
 * Writes debug messages to logcat under one tag, only after setDEBUG(true); a null message logs as
 * the text null.
 */
package com.syneno.slideshow.java;

import android.util.Log;

/** Debug logger that can be switched off. */
public class Lo {
    private static final String TAG = "Slideshow";
    private static boolean DEBUG = false;

    public static void setDEBUG(boolean debug) {
        DEBUG = debug;
    }

    public static void d(String message) {
        if (DEBUG) Log.d(TAG, String.valueOf(message));
    }
}

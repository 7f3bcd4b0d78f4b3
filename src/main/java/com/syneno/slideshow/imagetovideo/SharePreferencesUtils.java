/*
 * A process-wide singleton over the private slideshow_prefs file, with boolean reads and writes.
 * The first getInstance call builds it from the application context. Later calls ignore their
 * context.
 */
package com.syneno.slideshow.imagetovideo;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's flags in its own SharedPreferences file. */
public class SharePreferencesUtils {
    private static SharePreferencesUtils instance;
    private final SharedPreferences prefs;

    private SharePreferencesUtils(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("slideshow_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized SharePreferencesUtils getInstance(Context context) {
        if (instance == null) instance = new SharePreferencesUtils(context);
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply saves in the background, and an immediate read already sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }
}

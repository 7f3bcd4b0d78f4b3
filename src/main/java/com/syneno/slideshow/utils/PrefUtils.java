/*
 * Keeps a count-down end time as six separate integers (year, month, day, hour, minute, seconds),
 * plus a running flag, all in one private preferences file. Each setter writes its own key with
 * apply, so the change is visible in memory at once and written to disk in the background.
 */
package com.syneno.slideshow.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The stored end time (year..seconds) of the offer count-down, and whether one is running. */
public class PrefUtils {
    private static SharedPreferences prefs(Context context) {
        // Every value lives in the preferences file named "count_down", opened in private mode.
        return context.getSharedPreferences("count_down", Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    private static int get(Context context, String key) {
        // A part that was never set reads as 0.
        return prefs(context).getInt(key, 0);
    }

    public static boolean isCounDown(Context context) {
        // The boolean uses the same name as the file but is a separate key inside it. It reads
        // false until setCountDown stores a value.
        return prefs(context).getBoolean("count_down", false);
    }

    public static void setCountDown(Context context, boolean value) {
        prefs(context).edit().putBoolean("count_down", value).apply();
    }

    /**
     * Storing a full end time takes six calls, one for each part.
     */
    public static void setYear(Context context, int value) { put(context, "year", value); }

    public static void setMonth(Context context, int value) { put(context, "month", value); }

    public static void setDay(Context context, int value) { put(context, "day", value); }

    public static void setHour(Context context, int value) { put(context, "hour", value); }

    public static void setMinute(Context context, int value) { put(context, "minute", value); }

    public static void setSeconds(Context context, int value) { put(context, "seconds", value); }

    public static int getYear(Context context) { return get(context, "year"); }

    public static int getMonth(Context context) { return get(context, "month"); }

    public static int getDay(Context context) { return get(context, "day"); }

    public static int getHour(Context context) { return get(context, "hour"); }

    public static int getMinute(Context context) { return get(context, "minute"); }

    public static int getSeconds(Context context) { return get(context, "seconds"); }
}

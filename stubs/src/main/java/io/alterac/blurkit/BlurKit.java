// Stands in for the BlurKit library: only its one-time init, which the app calls at start.
package io.alterac.blurkit;

import android.content.Context;

public class BlurKit {
    private static BlurKit instance;
    private final Context context;

    private BlurKit(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        if (instance == null) instance = new BlurKit(context);
    }
}

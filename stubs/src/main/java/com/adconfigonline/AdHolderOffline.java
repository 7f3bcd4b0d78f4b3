// Stands in for the ad service's AdHolderOffline: no ad network here, so every request reports "no ad filled".
package com.adconfigonline;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.adconfigonline.server.AdsChild;

import java.util.Stack;

public class AdHolderOffline {
    public static final String NO_FILL = "No ad filled";
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public interface AdHolderCallback {
        void onAdShow(String network, String adtype);

        void onAdClose(String adType);

        void onAdOff();

        void onAdFailToLoad(String messageError);
    }

    public AdHolderOffline(Activity activity) {
    }

    /** Tries the placements of listAd in turn; none fills. */
    public void showAds(Stack<AdsChild> listAd, ViewGroup layout, String idAd, AdHolderCallback callback) {
        reportNoFill(callback);
    }

    static void reportNoFill(AdHolderCallback callback) {
        if (callback != null) HANDLER.post(() -> callback.onAdFailToLoad(NO_FILL));
    }
}

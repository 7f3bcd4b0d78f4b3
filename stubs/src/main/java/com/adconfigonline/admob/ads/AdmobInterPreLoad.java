// Stands in for the ad service's AdmobInterPreLoad: nothing is preloaded, so the caller may try its own ad.
package com.adconfigonline.admob.ads;

import android.app.Activity;

public class AdmobInterPreLoad {
    public interface PreloadAdCallback {
        /** No preloaded ad is shown: the caller may show another ad now. */
        void onCanShowAd();

        void onAdShow();
    }

    public void actionShowAd(Activity activity, PreloadAdCallback callback) {
        if (callback != null) callback.onCanShowAd();
    }
}

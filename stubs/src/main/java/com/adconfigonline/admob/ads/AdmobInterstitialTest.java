// Stands in for the ad service's AdmobInterstitialTest: a timed interstitial that never fills here.
package com.adconfigonline.admob.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import com.adconfigonline.AdHolderOffline;

public class AdmobInterstitialTest {
    public interface AdHolderCallback extends AdHolderOffline.AdHolderCallback {
    }

    /** Reports onAdFailToLoad, unless the screen (lifecycle) is gone by then. */
    public void showAdsTimeOut(Activity activity, String adId, String message, AdHolderCallback callback,
                               Lifecycle lifecycle, long timeoutMs) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null && (lifecycle == null || lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED))) {
                callback.onAdFailToLoad(AdHolderOffline.NO_FILL);
            }
        });
    }
}

// Stands in for the ad service's AdmobNative: a native ad slot that never fills here.
package com.adconfigonline.admob.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.adconfigonline.AdHolderOffline;
import com.adconfigonline.server.AdsChild;

import java.util.Stack;

public class AdmobNative {
    public void showAds(Activity activity, ViewGroup layout, AdsChild adsChild, AdHolderOffline.AdHolderCallback callback) {
        new AdHolderOffline(activity).showAds(new Stack<>(), layout, "", callback);
    }

    /** Shows the loaded ad again; there is none. */
    public void reShowAd() {
    }
}

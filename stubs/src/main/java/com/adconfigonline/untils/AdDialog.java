// Stands in for the ad service's AdDialog (its "loading ad" dialog); no ad loads here, so none is up.
package com.adconfigonline.untils;

public class AdDialog {
    private static AdDialog instance;

    public static synchronized AdDialog getInstance() {
        if (instance == null) instance = new AdDialog();
        return instance;
    }

    public void hideLoading() {
    }
}

// Stands in for play-services-analytics' CampaignTrackingReceiver (not served in a usable form): it keeps the
// install referrer it is handed in the app's preferences instead of sending it to Google Analytics.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    public static final String PREFS = "gaInstallData";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) || referrer == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply();
    }
}

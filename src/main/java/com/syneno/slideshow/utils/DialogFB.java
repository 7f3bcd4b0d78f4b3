/*
 * Shows a list dialog of reasons from a string array. Picking one logs a Firebase Analytics event
 * "IAP_Feedback" with the chosen text under "Reason". Cancel closes the dialog without logging.
 * Nothing is shown for a null or finishing activity.
 */
package com.syneno.slideshow.utils;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syneno.slideshow.R;

/** Asks why a purchase was not completed and logs the chosen reason. */
public class DialogFB {
    public void showDialogFeedBack(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        String[] reasons = activity.getResources().getStringArray(R.array.iap_feedback_reasons);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.iap_feedback_title)
                .setItems(reasons, (d, which) -> {
                    Bundle bundle = new Bundle();
                    // The logged value is the displayed text of the tapped entry, so it changes
                    // with the string resources and the language.
                    bundle.putString("Reason", reasons[which]);
                    FirebaseAnalytics.getInstance(activity).logEvent("IAP_Feedback", bundle);
                })
                .setNegativeButton(R.string.iap_feedback_cancel, null)
                .show();
    }
}

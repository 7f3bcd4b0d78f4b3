// Stand-in for com.test.dialognew (not served): a rate dialog (good stars open the market, others ask why)
// and a feedback dialog listing reasons.
package com.test.dialognew;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RatingBar;

public class DialogLib {
    private static final String[] REASONS = {"Too many ads", "Hard to use", "Missing features", "Other"};
    private static DialogLib instance;

    public static DialogLib getInstance() {
        if (instance == null) instance = new DialogLib();
        return instance;
    }

    public void showDialogRate(Context context, DialogNewInterface listener, RateCallback rateCallback) {
        RatingBar bar = new RatingBar(context);
        bar.setNumStars(5);
        bar.setStepSize(1f);
        new AlertDialog.Builder(context).setTitle("Rate us").setView(bar)
                .setPositiveButton("Rate", (d, w) -> {
                    int star = (int) bar.getRating();
                    rateCallback.onClickStar(star);
                    if (star >= 4) {
                        listener.onRate();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    } else {
                        rateCallback.onFBShow();
                        new AlertDialog.Builder(context).setTitle("Tell us why").setItems(REASONS, (d2, which) -> {
                            rateCallback.onFBChoose(REASONS[which]);
                            listener.onFB();
                        }).setOnCancelListener(d2 -> listener.onCancel()).show();
                    }
                })
                .setNegativeButton("Later", (d, w) -> listener.onCancel())
                .setOnCancelListener(d -> listener.onCancel())
                .show();
    }

    public void showDialogFeedBack(Context context, FeedbackCallback callback) {
        new AlertDialog.Builder(context).setTitle("Feedback")
                .setItems(REASONS, (d, which) -> callback.onFeedback(which))
                .setNegativeButton("Cancel", (d, w) -> callback.onCancel())
                .setOnCancelListener(d -> callback.onCancel())
                .show();
    }
}

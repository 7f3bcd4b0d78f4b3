/*
 * Keeps one confirm AlertDialog and one loading ProgressDialog in a process-wide instance. Each
 * show call dismisses the earlier dialog of its kind first, so at most one of each is held, and
 * each hide call dismisses and forgets it. Both show paths do nothing for a null or finishing
 * activity.
 */
package com.syneno.slideshow.java;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/** The app's confirm and loading dialogs; one of each is shown at a time. */
public class MyDialog {
    private static MyDialog instance;
    private Dialog dialogConfirm;
    private ProgressDialog dialogLoading;

    /**
     * Built lazily on the first call; synchronized so two threads cannot each build one.
     */
    public static synchronized MyDialog getInstance() {
        if (instance == null) instance = new MyDialog();
        return instance;
    }

    public void showDialogConfirm(Activity activity, int message, int negative, int positive,
                                  DialogInterface.OnClickListener onNegative, DialogInterface.OnClickListener onPositive) {
        show(activity, message, negative, positive, onNegative, onPositive, true);
    }

    /** Like showDialogConfirm, but back and outside taps do not close it. */
    public void showDialogConfirmCancelFalse(Activity activity, int message, int negative, int positive,
                                             DialogInterface.OnClickListener onNegative, DialogInterface.OnClickListener onPositive) {
        show(activity, message, negative, positive, onNegative, onPositive, false);
    }

    /**
     * message, negative and positive are string resource ids passed to the builder; cancelable
     * decides whether back and outside taps close the dialog.
     */
    private void show(Activity activity, int message, int negative, int positive,
                      DialogInterface.OnClickListener onNegative, DialogInterface.OnClickListener onPositive, boolean cancelable) {
        if (activity == null || activity.isFinishing()) return;
        // The previous confirm is dismissed before its reference is overwritten, so it cannot stay
        // on screen with nothing pointing to it.
        hideDialogConfirm();
        dialogConfirm = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(negative, onNegative)
                .setPositiveButton(positive, onPositive)
                .setCancelable(cancelable)
                .show();
    }

    public void hideDialogConfirm() {
        if (dialogConfirm != null && dialogConfirm.isShowing()) dialogConfirm.dismiss();
        // Cleared even when it was not showing, so a second hide does nothing.
        dialogConfirm = null;
    }

    public void showLoadingWithMessage(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) return;
        hideLoading();
        dialogLoading = new ProgressDialog(activity);
        dialogLoading.setMessage(message);
        // The user cannot cancel the loading dialog; only hideLoading closes it.
        dialogLoading.setCancelable(false);
        dialogLoading.show();
    }

    public void hideLoading() {
        if (dialogLoading != null && dialogLoading.isShowing()) dialogLoading.dismiss();
        dialogLoading = null;
    }
}

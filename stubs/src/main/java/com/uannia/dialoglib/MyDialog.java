// Stand-in for com.uannia.dialoglib (not served): a five-star rate dialog; four stars or more open the app's
// market page on "Rate".
package com.uannia.dialoglib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyDialog {
    public interface RateListener {
        void onRate(int star);
    }

    private static MyDialog instance;

    public static MyDialog getInstance() {
        if (instance == null) instance = new MyDialog();
        return instance;
    }

    public void showRateDialog(boolean cancelable, Context context, int decorTop, int decorBottom, int starOn,
                                      int starOff, int titleColor, int buttonColor, String packageName, String appName,
                                      RateListener listener) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView top = new ImageView(context);
        top.setImageResource(decorTop);
        root.addView(top);
        TextView title = new TextView(context);
        title.setText(appName);
        if (titleColor != 0) title.setTextColor(titleColor);
        root.addView(title);
        LinearLayout stars = new LinearLayout(context);
        int[] chosen = {0};
        for (int i = 0; i < 5; i++) {
            ImageView star = new ImageView(context);
            star.setImageResource(starOff);
            int count = i + 1;
            star.setOnClickListener(v -> {
                chosen[0] = count;
                for (int j = 0; j < 5; j++) ((ImageView) stars.getChildAt(j)).setImageResource(j < count ? starOn : starOff);
            });
            stars.addView(star);
        }
        root.addView(stars);
        ImageView bottom = new ImageView(context);
        bottom.setImageResource(decorBottom);
        root.addView(bottom);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(root).setCancelable(cancelable)
                .setPositiveButton("Rate", (d, w) -> {
                    if (chosen[0] >= 4) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    listener.onRate(chosen[0]);
                })
                .setNegativeButton("Later", null).show();
        if (buttonColor != 0) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonColor);
    }
}

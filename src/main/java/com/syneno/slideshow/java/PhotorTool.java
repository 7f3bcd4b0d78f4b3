/*
 * Static helpers shared across the app, with no state of their own. The intent helpers add
 * FLAG_ACTIVITY_NEW_TASK so any Context can launch them. They catch ActivityNotFoundException
 * rather than crash, and startView reports that case so openMarket can try a second URI. The
 * bitmap, touch and asset helpers work only on what they are given and return or install the
 * result.
 */
package com.syneno.slideshow.java;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.syneno.slideshow.java.util.OnCustomClickListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** Small helpers: permissions, network, folders, intents, sizes. */
public class PhotorTool {

    /**
     * True only when both read and write external storage are granted; a null activity counts as
     * not granted.
     */
    public static boolean checkHasPermission(Activity activity) {
        return activity != null
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks at the active network's capabilities: a Wi-Fi, cellular or Ethernet transport counts
     * as connected whether or not it reaches the internet. No active network gives null
     * capabilities and false.
     */
    public static boolean haveNetworkConnection(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    public static void createFolder(String path) {
        File folder = new File(path);
        // mkdirs also creates missing parent folders; an existing folder is left as it is.
        if (!folder.exists()) folder.mkdirs();
    }

    public static void openBrowser(Context context, String url) {
        startView(context, Uri.parse(url));
    }

    /** The app's Play Store page, or its web page when no store app is there. */
    public static void openMarket(Context context, String packageName) {
        // The market: scheme opens a store app; if no activity handles it, startView returns false
        // and the same page opens as a web address.
        if (!startView(context, Uri.parse("market://details?id=" + packageName))) {
            startView(context, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    /**
     * Returns false instead of throwing when no app can view the URI, so a caller can try another
     * one.
     */
    private static boolean startView(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void sendEmailMoree(Context context, String[] emails, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; addresses,
        // subject and body travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, emails)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
        try {
            // ActivityNotFoundException is ignored, so when nothing can start, the call has no
            // visible effect.
            context.startActivity(Intent.createChooser(intent, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** Shrinks the view while pressed; a release inside it is the click. */
    @SuppressLint("ClickableViewAccessibility")
    public static void clickScaleView(View view, OnCustomClickListener listener) {
        if (view == null) return;
        // Replaces any earlier touch listener; returning true consumes every event, so a plain
        // OnClickListener on the view no longer fires.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).start();
                    break;
                case MotionEvent.ACTION_UP:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    // Event coordinates are relative to the view, so a release within 0..width and
                    // 0..height is inside. For example, releasing at x=120 on a 100 px wide view
                    // only restores the scale and fires no click.
                    if (event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth() && event.getY() <= v.getHeight()
                            && listener != null) {
                        listener.OnCustomClick(v, event);
                    }
                    break;
                // When a parent takes over the gesture, the view gets CANCEL instead of UP and
                // only springs back.
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
                    break;
            }
            return true;
        });
    }

    public static float convertDpToPixel(float dp, Context context) {
        // dp times the display density; for example, 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static DisplayMetrics getDisplayInfo() {
        // Uses the system Resources, so no Context is needed.
        return Resources.getSystem().getDisplayMetrics();
    }

    /** Asset paths ("folder/file") of the stickers in an assets folder; null if it has none. */
    public static ArrayList<String> loadStickerFromAssets(Context context, String folder) {
        try {
            String[] names = context.getAssets().list(folder);
            // A missing folder and an empty one both come back as null rather than an empty list,
            // so callers must null-check.
            if (names == null || names.length == 0) return null;
            ArrayList<String> list = new ArrayList<>();
            for (String name : names) list.add(folder + "/" + name);
            return list;
        } catch (IOException e) {
            return null;
        }
    }

    public static String replaceAllSpace(String text) {
        // \s removes spaces, tabs and line breaks everywhere; for example, "My  Song 1" becomes
        // "MySong1".
        return text == null ? null : text.replaceAll("\\s", "");
    }

    /** The bitmap fitted into width x height, centred, keeping its aspect ratio. */
    public static Bitmap scalePreserveRatio(Context context, Bitmap source, int width, int height) {
        if (source == null || width <= 0 || height <= 0) return source;
        // The smaller of the two ratios makes the whole image fit: a 400x200 source into 100x100
        // gives scale 0.25, drawn at 100x50.
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        int w = Math.round(source.getWidth() * scale), h = Math.round(source.getHeight() * scale);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The leftover space is split evenly. In that example, left is 0 and top is 25, and the
        // new bitmap stays transparent above and below.
        int left = (width - w) / 2, top = (height - h) / 2;
        // FILTER_BITMAP_FLAG smooths the scaling; a null source rect draws the whole source.
        new Canvas(out).drawBitmap(source, null, new Rect(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** Lets the gallery see a new file. */
    public static void scanFile(Context context, String path) {
        if (context == null || path == null) return;
        // The application context is used so the scan, which finishes later, is not tied to an
        // activity; with no callback, the caller is not told when it is done.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}

/*
 * Builds a video share intent from a file path through the app's FileProvider. It launches that
 * intent in the system chooser or aims it at one package, and falls back to the chooser when that
 * package has no matching activity. Null context or path does nothing.
 */
package com.syneno.slideshow.java;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Shares a saved video through the share sheet, or straight to one app. */
public class SharePhotorUtils {
    private static SharePhotorUtils instance;

    public static synchronized SharePhotorUtils getInstance() {
        if (instance == null) instance = new SharePhotorUtils();
        return instance;
    }

    private Intent videoIntent(Context context, String path) {
        // The authority is the package name plus .fileprovider and has to match the app's declared
        // provider; getUriForFile throws for a file outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        // The read-permission flag lets the receiving app open the content URI.
        return new Intent(Intent.ACTION_SEND).setType("video/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public void shareVideoMore(Context context, String path) {
        if (context == null || path == null) return;
        // A null chooser title uses the system default.
        context.startActivity(Intent.createChooser(videoIntent(context, path), null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** To the app with this package; the share sheet when it is not installed. */
    public void shareVideoApplication(Context context, String packageName, String path) {
        if (context == null || path == null) return;
        try {
            context.startActivity(videoIntent(context, path).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            shareVideoMore(context, path);
        }
    }
}

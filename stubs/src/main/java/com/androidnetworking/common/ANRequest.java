// Stand-in for Fast Android Networking's ANRequest: downloads a URL to dirPath/fileName on a worker thread
// and reports progress and the result on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ANRequest {
    private final String url, dirPath, fileName;
    private DownloadProgressListener progressListener;
    private final Handler main = new Handler(Looper.getMainLooper());

    ANRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void startDownload(DownloadListener listener) {
        new Thread(() -> {
            File target = new File(dirPath, fileName);
            File part = new File(dirPath, fileName + ".part");
            try {
                target.getParentFile().mkdirs();
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                int code = con.getResponseCode();
                if (code / 100 != 2) throw new ANError("HTTP " + code);
                long total = con.getContentLengthLong(), done = 0;
                try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        final long d = done;
                        if (progressListener != null) main.post(() -> progressListener.onProgress(d, total));
                    }
                }
                if (!part.renameTo(target)) throw new ANError("cannot write " + target);
                main.post(listener::onDownloadComplete);
            } catch (Exception e) {
                part.delete();
                ANError error = e instanceof ANError ? (ANError) e : new ANError(e);
                main.post(() -> listener.onError(error));
            }
        }).start();
    }

    public static class DownloadBuilder {
        private final String url, dirPath, fileName;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        /**
         * The tag is dropped here, so nothing can cancel this request by tag; Fast Android
         * Networking keeps the tag on the request and lets AndroidNetworking.cancel(tag) stop it.
         */
        public DownloadBuilder setTag(Object tag) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, dirPath, fileName);
        }
    }
}

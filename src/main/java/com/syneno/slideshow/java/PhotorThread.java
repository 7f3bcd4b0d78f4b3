package com.syneno.slideshow.java;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main thread later, or on a worker thread with the result back on the main thread. */
public class PhotorThread {
    private static PhotorThread instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized PhotorThread getInstance() {
        if (instance == null) instance = new PhotorThread();
        return instance;
    }

    public void runUIDelay(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }

    public void runBackground(IBackground background) {
        new Thread(() -> {
            try {
                background.doingBackground();
                handler.post(background::onCompleted);
            } catch (RuntimeException e) {
                handler.post(background::onCancel);
            }
        }).start();
    }

    public interface IBackground {
        void doingBackground();

        void onCompleted();

        void onCancel();
    }
}

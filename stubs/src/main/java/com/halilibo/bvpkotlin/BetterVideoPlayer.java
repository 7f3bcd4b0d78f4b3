// Stand-in for BetterVideoPlayer (com.halilibo.bvpkotlin): a VideoView with a bottom progress bar,
// offering the calls the app makes.
package com.halilibo.bvpkotlin;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class BetterVideoPlayer extends FrameLayout {
    private final VideoView video;
    private final ProgressBar bar;
    private boolean autoPlay, loop;
    private Uri source;

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new VideoView(context);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setVisibility(View.GONE);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        video.setOnPreparedListener(mp -> {
            mp.setLooping(loop);
            bar.setMax(mp.getDuration());
            if (autoPlay) start();
        });
    }

    public void setSource(Uri uri) {
        source = uri;
        video.setVideoURI(uri);
    }

    public Uri getSource() {
        return source;
    }

    public void setBottomProgressBarVisibility(boolean visible) {
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * This does nothing here, since the stub has no playback controls; the library hides its
     * controls once playback starts.
     */
    public void setHideControlsOnPlay(boolean hide) {
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void start() {
        video.start();
        bar.setProgress(video.getCurrentPosition());
    }

    public void pause() {
        if (video.isPlaying()) video.pause();
    }

    public void release() {
        video.stopPlayback();
    }
}

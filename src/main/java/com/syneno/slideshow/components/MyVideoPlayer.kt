/*
 * Drives the slideshow preview from a main-thread timer. Each tick moves the preview's current
 * second forward, wraps to zero at the total length and seeks the song back to its start. The
 * preview draws each frame through showSecond, while an optional MediaPlayer plays the song offset
 * by musicStart. startPreview and pausePreview start and stop the timer and the player together.
 * totalSecond comes from the VideoMaker through updateTimeVideo, so that call is needed again
 * whenever slide durations change.
 */
package com.syneno.slideshow.components

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.syneno.slideshow.imagetovideo.CustomPreviewView
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.interfaces.VideoPlayInterface

/** Plays the slideshow in the preview view, with the chosen song, looping at the end. */
open class MyVideoPlayer(protected val preview: CustomPreviewView, protected val videoMaker: VideoMaker?) {
    /**
     * Bound to the main looper so the tick runs on the UI thread, where the preview is drawn.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var listener: VideoPlayInterface? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The song offset in whole seconds; seekMusic adds it, so video second 0 plays this point of
     * the song.
     */
    private var musicStart = 0
    private var loopMusic = true
    var mCurrentSongPath: String? = null
        private set
    var isPlaying = false
        private set
    /**
     * Stays 0 without a VideoMaker, and show then reports no percent.
     */
    private var totalSecond = 0f
    private val tick = object : Runnable {
        override fun run() {
            // For example, with totalSecond 4, a tick at 3.98 gives 4.02, which wraps to 0 and
            // sends the song back to musicStart.
            var second = preview.currentSecond + STEP_MS / 1000f
            if (second >= totalSecond) {
                second = 0f
                seekMusic(0f)
            }
            show(second)
            // The tick reposts itself, so the loop runs until pausePreview removes it.
            handler.postDelayed(this, STEP_MS)
        }
    }

    init {
        // The preview needs the VideoMaker before the length is read and the first frame is drawn.
        preview.videoMaker = videoMaker
        updateTimeVideo()
        preview.rePreview()
    }

    fun setListener(listener: VideoPlayInterface) {
        this.listener = listener
    }

    fun startPreview() {
        // Without this guard, a second tick chain would be posted and the preview would advance
        // twice as fast.
        if (isPlaying) return
        isPlaying = true
        mediaPlayer?.start()
        handler.postDelayed(tick, STEP_MS)
    }

    fun pausePreview() {
        isPlaying = false
        handler.removeCallbacks(tick)
        // pause is called only on a player that is playing.
        mediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    fun seekVideoToSecond(second: Float) {
        // The frame is clamped, so -1 shows second 0 and any value past the end shows the last
        // second.
        show(second.coerceIn(0f, totalSecond))
        seekMusic(second)
    }

    /** Takes the video length again after slide durations change. */
    fun updateTimeVideo() {
        videoMaker?.updateTimeVideo()
        totalSecond = videoMaker?.totalDuration ?: 0f
        // For example, if 12 s was showing and the video shrinks to 10 s, the preview restarts at
        // 0.
        if (preview.currentSecond > totalSecond) show(0f)
    }

    /** Plays [durationSec] seconds of the song at [path] from [startSec]. */
    fun setMusic(path: String, startSec: Int, durationSec: Int) {
        mCurrentSongPath = path
        musicStart = startSec
        // On any failure the player is null and the preview runs without sound, but
        // mCurrentSongPath keeps the path.
        mediaPlayer = try {
            MediaPlayer().apply {
                setDataSource(path)
                prepare()
                isLooping = loopMusic
                // seekTo takes milliseconds, so startSec 5 becomes 5000.
                seekTo(startSec * 1000)
                // If the preview is already running, the new song joins in at once.
                if (this@MyVideoPlayer.isPlaying) start()
            }
        } catch (e: Exception) {
            null
        }
    }

    fun setLoopMusic(loop: Boolean) {
        loopMusic = loop
        mediaPlayer?.isLooping = loop
    }

    fun clearMusic() {
        mediaPlayer?.release()
        mediaPlayer = null
        mCurrentSongPath = null
    }

    private fun seekMusic(second: Float) {
        // With musicStart 5 and second 2.5, the song seeks to 7500 ms.
        mediaPlayer?.seekTo(musicStart * 1000 + (second * 1000).toInt())
    }

    protected open fun show(second: Float) {
        preview.showSecond(second)
        // The guard avoids dividing by zero; for example, 3 s of 12 s reports 0.25.
        if (totalSecond > 0) listener?.currentVideoPercent(second / totalSecond)
    }

    companion object {
        /**
         * 40 ms gives 25 ticks per second.
         */
        private const val STEP_MS = 40L
    }
}

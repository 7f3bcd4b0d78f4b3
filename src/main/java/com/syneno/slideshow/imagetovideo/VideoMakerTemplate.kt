package com.syneno.slideshow.imagetovideo

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Message
import com.airbnb.lottie.LottieDrawable
import com.syneno.slideshow.common.AppConst
import java.io.File

/**
 * Renderer stand-in for the template editor (no encoder here): makeVideo steps through the
 * composition, reports progress 0..100 through the handler and writes the output file in the
 * video folder, named as the render screen shows it.
 */
class VideoMakerTemplate {
    var mEndTimeAudio = 0
    var fps = 30
    var videoWidth = 0
    var videoHeight = 0
    var removeWatermark = false
    var inputAudio: String? = null
        private set
    private var context: Context? = null
    private var lottieDrawable: LottieDrawable? = null
    @Volatile
    private var stopped = false

    fun setContext(context: Context, activity: Activity) {
        this.context = context
    }

    fun addAudio(path: String) {
        inputAudio = path
    }

    fun setLottieDrawable(drawable: LottieDrawable) {
        lottieDrawable = drawable
    }

    /** Blocks the calling thread; onDone gets the video path, or null on failure; nothing after stopMakerVideo. */
    fun makeVideo(handler: Handler?, isAudioVideo: Boolean, hasTrimAudio: Boolean, hasAudio: Boolean, isMusicLonger: Boolean, onDone: (String?) -> Unit) {
        stopped = false
        for (progress in 0..100) {
            if (stopped) return
            handler?.sendMessage(Message.obtain(handler, 0, progress, 0))
            try {
                Thread.sleep(5)
            } catch (e: InterruptedException) {
                return
            }
        }
        val path = try {
            File(AppConst.FOLDER_Video).mkdirs()
            val file = File(AppConst.FOLDER_Video, "Video_${TimeUtils.parseTimeStampToString(System.currentTimeMillis())}.mp4")
            file.writeText("template ${videoWidth}x$videoHeight ${fps}fps ${lottieDrawable?.composition?.duration ?: 0f}ms watermark=${!removeWatermark} audio=${if (hasAudio) inputAudio else null} until ${mEndTimeAudio}s\n")
            file.path
        } catch (e: Exception) {
            null
        }
        if (!stopped) onDone(path)
    }

    fun stopMakerVideo() {
        stopped = true
    }
}

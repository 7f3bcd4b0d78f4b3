package com.syneno.slideshow.utils

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.imagetovideo.TimeUtils
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.interfaces.ServiceListener
import java.io.File
import kotlin.concurrent.thread

/** Renders a slideshow off the main thread; progress and the result reach the listener on the main thread. */
class LocalService : Service() {
    inner class LocalBinder : Binder() {
        fun getService(): LocalService = this@LocalService
    }

    private class Task {
        @Volatile
        var cancelled = false
    }

    private val binder = LocalBinder()
    private val main = Handler(Looper.getMainLooper())
    private var listener: ServiceListener? = null
    private var task: Task? = null

    override fun onBind(intent: Intent): IBinder = binder

    fun setServiceListener(listener: ServiceListener) {
        this.listener = listener
    }

    fun renderVideo(
        maker: VideoMaker?, isAudioVideo: Boolean, hasTrimAudio: Boolean, hasLoopAudio: Boolean, isMusicLonger: Boolean
    ) {
        if (maker == null) {
            main.post { listener?.renderFailed() }
            return
        }
        val out = File(AppConst.FOLDER_Video, "Video_${TimeUtils.parseTimeStampToString(System.currentTimeMillis())}.mp4")
        val height = Hawk.get("KEY_QUALITY", 1080)
        // a song shorter than the video loops; a longer one is trimmed to the video
        val loop = hasLoopAudio && !(hasTrimAudio || isMusicLonger)
        val t = Task()
        task = t
        thread {
            val ok = try {
                maker.makeVideo(out, height, isAudioVideo, loop, { t.cancelled }) { percent ->
                    main.post { if (task === t) listener?.renderProgress(percent) }
                }
            } catch (e: Exception) {
                false
            }
            main.post {
                if (task !== t) {
                    out.delete()
                    return@post
                }
                task = null
                if (ok) listener?.renderSuccess(out.absolutePath) else listener?.renderFailed()
                stopSelf()
            }
        }
    }

    /** Stops the render under way; its listener hears nothing more and no file is left. */
    fun cancelRender() {
        task?.cancelled = true
        task = null
        stopSelf()
    }
}

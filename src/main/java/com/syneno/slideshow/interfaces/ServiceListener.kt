package com.syneno.slideshow.interfaces

/** Render callbacks from LocalService; renderProgress comes on the main thread. */
interface ServiceListener {
    fun renderSuccess(videoPath: String?)
    fun renderProgress(progress: Int)
    fun renderFailed()
}

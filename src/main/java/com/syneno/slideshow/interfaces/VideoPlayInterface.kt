package com.syneno.slideshow.interfaces

/** Listener of the preview player: where playback is, 0..1 of the video. */
interface VideoPlayInterface {
    fun currentVideoPercent(percent: Float)
}

package com.syneno.slideshow.components

import android.graphics.Bitmap
import com.syneno.slideshow.customView.CustomDrawView
import com.syneno.slideshow.customView.gifTimeLine.GifTimeLineView
import com.syneno.slideshow.imagetovideo.CustomPreviewView
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.models.GifImage
import java.util.UUID

/**
 * Puts stickers (and texts) over the video: each one gets a time window on the GIF timeline,
 * starting at the preview's current second and kept inside the video's length.
 */
class MyStickerController(
    private val drawView: CustomDrawView,
    private val timeline: GifTimeLineView,
    private val preview: CustomPreviewView,
    private val videoMaker: VideoMaker?
) {
    fun addSticker(bitmap: Bitmap) {
        addOverlay(bitmap, null)
    }

    fun addOverlay(bitmap: Bitmap?, text: String?): GifImage {
        val total = ((videoMaker?.totalDuration ?: 0f) * 1000).toInt()
        val duration = minOf(DEFAULT_MS, total)
        val start = minOf((preview.currentSecond * 1000).toInt(), total - duration).coerceAtLeast(0)
        val gif = GifImage(UUID.randomUUID().toString(), start, duration)
        timeline.addImage(gif)
        timeline.setCurrentGif(gif.id)
        drawView.addItem(gif, bitmap, text)
        videoMaker?.listOverlay?.add(gif)
        return gif
    }

    fun removeOverlay(id: String) {
        timeline.removeGif(id)
        drawView.removeItem(id)
        videoMaker?.listOverlay?.removeAll { it.id == id }
    }

    private companion object {
        const val DEFAULT_MS = 3000
    }
}

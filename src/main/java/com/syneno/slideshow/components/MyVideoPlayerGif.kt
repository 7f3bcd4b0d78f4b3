package com.syneno.slideshow.components

import android.view.View
import com.syneno.slideshow.customView.CustomDrawView
import com.syneno.slideshow.enumm.VIDEO_RATIO
import com.syneno.slideshow.imagetovideo.CustomPreviewView
import com.syneno.slideshow.imagetovideo.VideoMaker

/** The GIF editor's player: the sticker layer follows the preview, and the ratio can change. */
class MyVideoPlayerGif(preview: CustomPreviewView, videoMaker: VideoMaker?, private val drawView: CustomDrawView) :
    MyVideoPlayer(preview, videoMaker) {

    override fun show(second: Float) {
        super.show(second)
        drawView.invalidate()
    }

    fun changeVideoRatio(ratio: VIDEO_RATIO) {
        videoMaker?.ratio = ratio
        preview.rePreview()
        drawView.invalidate()
    }

    /** Also fits [view] into [viewParent] at the ratio. */
    fun changeVideoRatio(viewParent: View, view: View, ratio: VIDEO_RATIO) {
        val scale = minOf(viewParent.width.toFloat() / ratio.width, viewParent.height.toFloat() / ratio.height)
        view.layoutParams = view.layoutParams.apply {
            width = (ratio.width * scale).toInt()
            height = (ratio.height * scale).toInt()
        }
        changeVideoRatio(ratio)
    }
}

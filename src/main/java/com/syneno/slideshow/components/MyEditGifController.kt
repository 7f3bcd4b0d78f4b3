/*
 * Keeps a GIF timeline and its scroll view in step with the video preview. User scrolls pause the
 * player and seek to scrollX / secondToPixel, and the player's progress percentages become smooth
 * scrolls. Timeline callbacks lock scrolling during time edits, unlock it afterwards, refresh the
 * player's duration and scroll to dragged positions. The image-time and transition callbacks do
 * nothing here.
 */
package com.syneno.slideshow.components

import android.app.Activity
import android.content.Context
import com.syneno.slideshow.customView.gifTimeLine.GifTimeLineView
import com.syneno.slideshow.customView.timeLine.ObservableHorizontalScrollView
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.interfaces.VideoPlayInterface
import com.syneno.slideshow.interfaces.timeLine.TimeLineListener
import com.syneno.slideshow.java.PhotorTool

class MyEditGifController(
    private val activity: Activity?,
    private val context: Context?,
    private val mScrollView: ObservableHorizontalScrollView?,
    private val timeline_view: GifTimeLineView?,
    private val myVideoPlayer: MyVideoPlayer?,
    private val videoMaker: VideoMaker?
) : TimeLineListener, VideoPlayInterface {

    // Timeline pixels per second of video
    private var secondToPixel = 1f


    init {
        myVideoPlayer?.setListener(this)
        // Same scale as the clip editor: sixteen seconds per screen width, so 67 px per second on
        // a 1080-pixel display.
        secondToPixel = (PhotorTool.getDisplayInfo().widthPixels / 16).toFloat()
        timeline_view?.setTimeLineListener(this)
        mScrollView?.setOnScrollListener { _, scrollX, _, _, _, fromUser ->
            if (fromUser) {
                activity?.runOnUiThread {
                    myVideoPlayer?.pausePreview()
                    // Every user scroll event seeks, with no one-second threshold; scrollX 335 at
                    // 67 px per second seeks to 5.0 s.
                    val curSecond = scrollX / secondToPixel
                    if (curSecond >= 0) {
                        myVideoPlayer?.seekVideoToSecond(curSecond)
                    }
                }
            }
        }

    }

    private fun scrollToTime(percent: Float) {
        if (timeline_view != null) {
            mScrollView?.smoothScrollTo(timeline_view.getScrollByPercent(percent), 0)
        }
    }

    override fun onEditTimeImage(position: Int) {

    }

    override fun updateDuration() {
        myVideoPlayer?.updateTimeVideo()
    }

    override fun isEditNormal() {
        mScrollView?.setScrollingEnabled(true)
    }

    override fun onClickTransition(position: Int) {

    }


    override fun isEditTime() {
        mScrollView?.setScrollingEnabled(false)
        myVideoPlayer?.pausePreview()
    }


    override fun dragBar(x: Int) {
        // The dragged x is used directly as the scroll offset.
        mScrollView?.smoothScrollTo(x,0)
    }

    override fun currentVideoPercent(percent: Float) {
        scrollToTime(percent)
    }


}

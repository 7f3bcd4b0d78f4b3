/*
 * Drives the clip-editing screen by keeping a timeline view, its horizontal scroll container and
 * the video preview in step, and by switching between the time-editing and transition panels. User
 * scrolls become seeks on the player, and the player's progress percentages become scroll
 * positions again. Timeline callbacks lock or unlock scrolling, pass per-image time edits to
 * MyEditClipInterface, and open the transition panel. A transition picked there is held in
 * currentTranModel until it is applied to all timeline transitions or the panel is cancelled,
 * which restarts the preview and shows the time panel again.
 */
package com.syneno.slideshow.components

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.syneno.slideshow.R
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.customView.timeLine.ObservableHorizontalScrollView
import com.syneno.slideshow.customView.timeLine.TestView
import com.syneno.slideshow.enumm.VIEW_SHOW
import com.syneno.slideshow.imagetovideo.Transition
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.interfaces.TransitionInterface
import com.syneno.slideshow.interfaces.VideoPlayInterface
import com.syneno.slideshow.interfaces.timeLine.TimeLineListener
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.models.ImageModel
import kotlin.math.abs

class MyEditClipController(
    private val activity: Activity?,
    private val context: Context?,
    private val mScrollView: ObservableHorizontalScrollView?,
    private val timeline_view: TestView?,
    private val myVideoPlayer: MyVideoPlayer?,
    private val videoMaker: VideoMaker?,
    private val viewEditTime: View,
    private val viewTransition: View,
    private var currentViewShow: VIEW_SHOW,
    private var myTranController: MyTranController?,
    private val imgBackTransition: View
) : TimeLineListener, VideoPlayInterface {
    /**
     * The transition picked in the panel; while null, both apply actions show a toast instead of
     * changing the timeline.
     */
    private var currentTranModel: GifTransition? = null

    // Timeline pixels per second of video
    private var secondToPixel = 1f
    /**
     * Receives per-image time edits reported by the timeline; if left null, those edits are
     * dropped.
     */
    var myEditClipInterface: MyEditClipInterface? = null

    init {
        myVideoPlayer?.setListener(this)
        // Sixteen seconds fill the screen width; with integer division a 1080-pixel-wide display
        // gives 1080 / 16 = 67 pixels per second.
        secondToPixel = (PhotorTool.getDisplayInfo().widthPixels / 16).toFloat()
        timeline_view?.setTimeLineListener(this)
        // Scrolls not flagged fromUser leave the player alone, but every scroll, user or not,
        // updates the timeline's drawn image range.
        mScrollView?.setOnScrollListener { _, scrollX, _, _, _, fromUser ->
            if (fromUser) {
                activity?.runOnUiThread {
                    myVideoPlayer?.pausePreview()
                    // Seek only once the scroll has moved by more than one second
                    if (abs(oldPixel - scrollX) > secondToPixel) {
                        // With 67 px per second, a drag from 0 to 60 seeks nothing, while reaching
                        // 68 seeks to about 1.01 s and becomes the new reference point.
                        oldPixel = scrollX
                        val curSecond = scrollX / secondToPixel
                        if (curSecond >= 0) {
                            myVideoPlayer?.seekVideoToSecond(curSecond)
                        }
                    }
                }
            }
            timeline_view?.updateMinMaxDrawImage(scrollX)
        }
        initView(videoMaker?.listImageModel)
        initEvent()
    }

    /**
     * Scroll position of the last seek. It is declared after init, but the scroll listener only
     * reads it once a scroll arrives.
     */
    private var oldPixel = 0
    /**
     * Timeline index of the transition last tapped; -1 until one is tapped.
     */
    private var currentPosTran = -1

    fun initView(list: List<ImageModel>?) {
        if (list != null) {
            // The timeline takes the images as a MutableList along with videoMaker's transition
            // list.
            timeline_view?.setListImage(list as MutableList<ImageModel>, videoMaker?.listTransitionModel)
        }
    }

    private fun scrollToTime(percent: Float) {
        // Syncing is skipped while the scroll view is hidden; the !! throws if mScrollView is null
        // while timeline_view is set.
        if (timeline_view != null && mScrollView!!.isShown) {
            val scroll = timeline_view.getScrollByPercent(percent)
            mScrollView.scrollTo(scroll, 0)
            // A scroll back to the start resets the drawn image range.
            if (scroll == 0) {
                timeline_view.resetMinMaxDrawImage()
            }
        }
    }

    override fun onEditTimeImage(position: Int) {
        myEditClipInterface?.onClickAdjustTime(position)
    }

    /**
     * The preview and the maker both recompute the total length after a time change.
     */
    override fun updateDuration() {
        myVideoPlayer?.updateTimeVideo()
        videoMaker?.updateTimeVideo()
    }

    override fun isEditNormal() {
        mScrollView?.setScrollingEnabled(true)
    }

    /**
     * Pauses playback, swaps the time panel for the transition panel and registers callbacks with
     * the transition controller.
     */
    override fun onClickTransition(position: Int) {
        currentPosTran = position
        myVideoPlayer?.pausePreview()
        currentViewShow = VIEW_SHOW.VIEW_TRANSITION
        animationShowFromBottom(viewTransition)
        viewEditTime.gone()
        myTranController?.clickTran(object : TransitionInterface {
            override fun onClickTransition(transition: GifTransition) {
                currentTranModel = transition
            }

            override fun onApplyAll() {
                if (currentTranModel == null) {
                    Toast.makeText(context, context?.getString(R.string.pls_select_tran), Toast.LENGTH_SHORT)
                        .show()

                } else {
                    // Apply-all only toggles hasTransition on the timeline's drawn transitions:
                    // Transition.NONE clears every flag, any other type sets them all. The
                    // timeline is then redrawn and the panel closed.
                    if (currentTranModel != null && timeline_view != null) {
                        if (currentTranModel!!.type == Transition.NONE) {
                            for (transitionDrawModel in timeline_view.listTransition) {
                                transitionDrawModel.hasTransition = false
                            }
                        } else {
                            for (transitionDrawModel in timeline_view.listTransition) {
                                transitionDrawModel.hasTransition = true
                            }
                        }
                        timeline_view.invalidate()
                    }
                    cancelEditTransition()
                }

            }

            override fun onApplyTransition() {
                if (currentTranModel == null) {
                    Toast.makeText(context, context?.getString(R.string.pls_select_tran), Toast.LENGTH_SHORT)
                        .show()
                }
            }

        })
    }

    /**
     * Gives every image the same duration through videoMaker, refreshes the player's length and
     * reloads the timeline images with no transition list.
     */
    fun changeTimeAllVideo(time: Int, position: Int) {
        videoMaker?.updateTimeAllImage(time)
        myVideoPlayer?.updateTimeVideo()
        timeline_view?.setListImage(videoMaker?.listImageModel, null)
    }

    /**
     * During time editing, horizontal scrolling is locked and playback paused; isEditNormal
     * unlocks scrolling again.
     */
    override fun isEditTime() {
        mScrollView?.setScrollingEnabled(false)
        myVideoPlayer?.pausePreview()
    }

    override fun currentVideoPercent(percent: Float) {
        scrollToTime(percent)
    }

    override fun dragBar(x: Int) {

    }


    /**
     * Only views that are not already visible are shown and animated, so repeated calls do not
     * replay the 400 ms bounce.
     */
    fun animationShowFromBottom(vararg views: View) {
        for (view in views) {
            if (view.visibility != View.VISIBLE) {
                view.visibility = View.VISIBLE
                YoYo.with(Techniques.BounceInUp)
                    .duration(400)
                    .playOn(view)
            }
        }
    }

    private fun initEvent() {
        PhotorTool.clickScaleView(imgBackTransition) { _, _ ->
            cancelEditTransition()
        }
    }

    /**
     * Clears the selection, resumes the preview and returns to the time panel; the back button and
     * apply-all both end here.
     */
    fun cancelEditTransition() {
        currentTranModel = null
        myVideoPlayer?.startPreview()
        currentViewShow = VIEW_SHOW.VIEW_EDIT_CLIP
        animationShowFromBottom(viewEditTime)
        viewTransition.gone()
    }

    fun clickAddImage() {

    }

    fun clickAdjustTime() {
        timeline_view?.clickAdjustTime()
    }

    interface MyEditClipInterface {
        fun onClickAdjustTime(pos : Int)
    }
}

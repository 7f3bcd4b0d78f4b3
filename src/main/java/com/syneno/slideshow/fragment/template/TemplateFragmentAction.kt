/*
 * Extension functions that wire the template editor's controls to its Lottie preview and media
 * player. initAction binds the buttons and the seek bar, and initLottieListener feeds animation
 * progress to setCurrentTime and keeps the song looping with the animation. The two share
 * currentTime: setCurrentTime writes it as the animation runs, and the seek bar's release reads it
 * to move the song. Both use requireView, so call them only once the fragment's view exists.
 */
package com.syneno.slideshow.fragment.template

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone

/** Back, play/pause, seek, export (pro templates ask first) and the watermark. */
fun TemplateFragment.initAction() {
    val lottieView = requireView().findViewById<LottieAnimationView>(R.id.lottieView)
    requireView().findViewById<ImageView>(R.id.btnBackTemplate).setOnClickListener { activity?.onBackPressed() }
    // One toggle serves both the animation and the play button, switching on whether Lottie is
    // animating at the moment of the tap.
    val toggle = View.OnClickListener { if (lottieView.isAnimating) stopPreview() else resumePreview() }
    lottieView.setOnClickListener(toggle)
    requireView().findViewById<ImageView>(R.id.btnPlay).setOnClickListener(toggle)
    requireView().findViewById<View>(R.id.btnExport).setOnClickListener {
        stopPreview()
        // A pro template on a free account with no reward yet goes through showDialogCountDown
        // first. Every other case opens the export sheet directly.
        if (templateModel?.isPro == true && !AppConst.isPREMIUM && !isRewarded) showDialogCountDown() else showBottomExport()
    }
    requireView().findViewById<View>(R.id.viewWatermark).setOnClickListener {
        stopPreview()
        if (AppConst.isPREMIUM) {
            // For premium users the maker is told to leave the watermark out, and the badge is
            // hidden at once.
            mVideoMaker?.removeWatermark = true
            it.gone()
        } else {
            showDialogCountDown2()
        }
    }
    requireView().findViewById<RangeSeekBar>(R.id.sbController).setOnRangeChangedListener(object : OnRangeChangedListener {
        override fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
            if (isFromUser) {
                stopPreview()
                // The bar runs 0..100 and Lottie progress runs 0..1, so a thumb at 40 sets
                // progress 0.4.
                lottieView.progress = leftValue / 100
            }
        }

        override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {}

        override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
            // The song moves to currentTime, the millisecond position that setCurrentTime keeps,
            // before the preview resumes.
            mediaPlayer?.seekTo(currentTime)
            resumePreview()
        }

        override fun onProgress(view: RangeSeekBar, progress: Float) {}
    })
}

/** Keeps the time, the seek bar and the play button in step with the preview; the song restarts with each loop. */
fun TemplateFragment.initLottieListener() {
    val lottieView = requireView().findViewById<LottieAnimationView>(R.id.lottieView)
    // setCurrentTime treats this value as a fraction of the template's length.
    lottieView.addAnimatorUpdateListener { setCurrentTime(it.animatedValue as Float) }
    lottieView.addAnimatorListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) = setBottomViewPlay(true)

        override fun onAnimationRepeat(animation: Animator) {
            mediaPlayer?.seekTo(0)
        }
    })
}

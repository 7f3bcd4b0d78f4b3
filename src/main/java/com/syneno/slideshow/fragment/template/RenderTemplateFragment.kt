/*
 * Shows a progress screen while a VideoMakerTemplate renders a video on a background thread, then
 * opens SaveFragment with the output file. Once the enter animation ends, the fragment wires the
 * cancel button, fills the quality and file-name labels, optionally loads an ad, and starts the
 * render. Progress arrives as Handler messages whose arg1 feeds renderProgress. On completion,
 * renderSuccess stores the path and either navigates at once or leaves isRenderSuccess and
 * videoPath set so that onResume can navigate when the screen returns. Cancelling through the
 * confirmation dialog stops the maker, interrupts the worker thread and pops the fragment.
 */
package com.syneno.slideshow.fragment.template

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.adconfigonline.AdHolderOnline
import com.adconfigonline.untils.AdDialog
import com.facebook.shimmer.ShimmerFrameLayout
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.common.show
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.save.SaveFragment
import com.syneno.slideshow.imagetovideo.TimeUtils
import com.syneno.slideshow.imagetovideo.VideoMakerTemplate
import com.syneno.slideshow.java.Lo
import com.syneno.slideshow.java.MyDialog
import com.syneno.slideshow.java.PhotorTool

import es.dmoral.toasty.Toasty

class RenderTemplateFragment : MySupportFragment() {

    /**
     * The caller must assign this before the enter animation ends, because renderVideo returns
     * without rendering when it is null.
     */
    var mVideoMaker: VideoMakerTemplate? = null

    private var mMakeVideoHandler: Handler? = null
    private var threadCreateVideo: Thread? = null
    private var mView: View? = null
    private var isStop = false;
    private var startTime = 0L
    private var isFirst = false
    private var isCancel = false
    /**
     * Together with videoPath, this flag marks a finished render whose navigation has not happened
     * yet; onResume checks it to finish the handoff.
     */
    private var isRenderSuccess = false
    private var videoPath = ""
    private var startTimeTrack:Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_render, container, false)
        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mView = null
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        startTimeTrack = System.currentTimeMillis()
        setCurrentScreen("TempRender_View")
        vlogger("TempRender_Show")
        requireView().findViewById<ImageView>(R.id.btn_cancel_render).setOnClickListener {
            vlogger("TempRender_Back_Tap")
            showPopupExit()
        }
        initView()
        renderVideo()
    }

    private fun initView() {
        // Falls back to 1080 when no quality has been stored, so the label reads "1080p".
        val currentQuality = Hawk.get<Int>("KEY_QUALITY", 1080)
        requireView().findViewById<TextView>(R.id.txt_quality).text = "${currentQuality}p"
        requireView().findViewById<TextView>(R.id.txtA).text = "Video_" + TimeUtils.parseTimeStampToString(System.currentTimeMillis())  + ".mp4"
        // Premium users get the ad placeholder hidden; for others, the ad layout is shown and
        // loaded only when there is an internet connection.
        if(AppConst.isPREMIUM()){
            view?.findViewById<ShimmerFrameLayout>(R.id.adContainer)?.gone()
        }else{
            if (isHaveInternet()) {
                view?.findViewById<LinearLayout>(R.id.layoutAd)?.show()
                showAds()
            }
        }

    }

    private fun showAds() {
        val adHolderOnline = AdHolderOnline(activity)
        adHolderOnline.showAdsTotalOffline("render", view?.findViewById<LinearLayout>(R.id.layoutAd),"",
            object : AdHolderOnline.AdHolderCallback {
                override fun onAdShow(network:String?, adtype:String?) {
                    // The shimmer placeholder stays visible until an ad actually shows.
                    view?.findViewById<ShimmerFrameLayout>(R.id.adContainer)?.gone()
                }

                override fun onAdClose(adType: String?) {
                }

                override fun onAdFailToLoad(messageError: String?) {
                }

                override fun onAdOff() {
                }

            })
    }

    private fun renderVideo() {
        Lo.d("renderVideo")
        if (mVideoMaker == null) {
            return
        }

        startTime = System.currentTimeMillis()
        // The handler binds to the looper of the thread that calls renderVideo, which is the
        // thread running onEnterAnimationEnd. Returning false lets the handler's own handleMessage
        // run as well.
        mMakeVideoHandler = Handler(Handler.Callback { msg ->
            renderProgress(msg.arg1)
            false
        })

        threadCreateVideo = Thread(Runnable {
            mVideoMaker!!.makeVideo(mMakeVideoHandler, true, false, mVideoMaker?.inputAudio != null, true) { videopath ->
                mMakeVideoHandler?.removeCallbacksAndMessages(null)
                mMakeVideoHandler = null
                if (videopath == null) {
                    // error
                    renderFailed()
                    return@makeVideo
                }

                if (context != null) {
                    PhotorTool.scanFile(context, videopath)
                }

                renderSuccess(videopath)
            }
        })
        threadCreateVideo?.start()
    }

    override fun onResume() {
        super.onResume()
        isStop = false
        // Picks up a render that finished while the activity was not in the foreground. Clearing
        // the flag first means the navigation happens once.
        if (isRenderSuccess && videoPath != "") {
            isRenderSuccess = false
            MyDialog.getInstance().hideDialogConfirm()
            AdDialog.getInstance().hideLoading()
            nextAction(videoPath)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun nextAction(path: String) {
        if (dialog != null) dialog!!.dismiss()
        start(SaveFragment(false, path,false, true))
    }

    override fun onBackPressedSupport(): Boolean {
        showPopupExit()
        // Consuming the back press means leaving this screen only happens through the confirmation
        // dialog.
        return true
    }

    private fun showPopupExit() {
        MyDialog.getInstance().showDialogConfirmCancelFalse(
            activity,
            R.string.do_you_want_cancel,
            R.string.no,
            R.string.yes,
            { dialog, _ ->
                dialog?.dismiss()
            },
            { dialog, _ ->
                isCancel = true
                dialog.dismiss()
                cancelRender()
                pop()
            }
        )
    }

    private fun cancelRender() {
        try {
            // Any exception from stopping the maker is swallowed, so the thread interrupt and
            // pop() still run.
            mVideoMaker?.stopMakerVideo()
        } catch (e: Exception) {
        }

        threadCreateVideo.let {
            if (threadCreateVideo?.isAlive == true) threadCreateVideo?.interrupt()
        }
    }

    fun renderSuccess(videoPath: String?) {
        // Reports elapsed whole seconds since the screen appeared; for example, 95,400 ms becomes
        // "95".
        vlogger("Render_success", "TPrenderTime_check", ((System.currentTimeMillis()-startTimeTrack)/1000).toString())

        isRenderSuccess = true
        if (videoPath == null) {
            // error
            renderFailed()

        }

        if (context != null) {
            PhotorTool.scanFile(context, videoPath)
        }

        this.videoPath = videoPath!!

        // If the host is not a MainActivity, the cast throws and the result is false, which leaves
        // navigation to onResume.
        val isActive = try {
            (activity as  MainActivity).isForeground()
        } catch (e: Exception) {
            false
        }

        // Navigation is posted to the UI thread. Resetting isRenderSuccess there stops onResume
        // from navigating a second time.
        if (isSafe()&&isActive) {
            activity?.runOnUiThread {
                isRenderSuccess = false
                MyDialog.getInstance().hideDialogConfirm()
                AdDialog.getInstance().hideLoading()
                nextAction(videoPath)
            }
        }
    }

    fun renderProgress(progress: Int) {
        if (!isFirst) {
            isFirst = true
            // Computed only on the first progress message. Elapsed milliseconds are divided by 10
            // and then split by 60; for example, 1,500 ms gives diff 150, which is shown as 2
            // minutes 30 seconds.
            val diff = (System.currentTimeMillis() - startTime) / 10
            val min = diff / 60
            val second = diff % 60
            val timeEstimate = if (min >= 1) {
                "$min ${getString(R.string.minutes)} $second ${getString(R.string.second)}"
            } else {
                "$second ${getString(R.string.second)}"
            }
            requireView().findViewById<TextView>(R.id.txt_estime_time).text = timeEstimate
        }
        // Values outside 0..100 are ignored. The view? lookups make updates that arrive after the
        // view is destroyed do nothing.
        if (progress in 0..100) {
            view?.findViewById<TextView>(R.id.txt_percent)?.text = "$progress%"
            view?.findViewById<ProgressBar>(R.id.progressPercentRender)?.progress = progress
        }
    }

    fun renderFailed() {
        vlogger("Render_failed")
        activity?.runOnUiThread {
            // Shows an error toast on the UI thread and then leaves the render screen.
            Toasty.error(context!!, context!!.getString(R.string.error_render), Toast.LENGTH_SHORT, true).show()
            pop()
        }
    }
}

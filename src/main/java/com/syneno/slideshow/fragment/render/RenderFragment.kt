/*
 * Runs a video render through a bound LocalService and shows its progress until it finishes. When
 * the enter animation ends, the fragment takes the activity's VideoMaker, waits one second, then
 * starts and binds the service. On connection it registers itself as the listener and hands the
 * maker and audio flags to renderVideo. Progress callbacks fill in the percent, the bar and a
 * one-time time estimate. Success unbinds and opens SaveFragment, either at once or later from
 * onResume; failure or a confirmed cancel returns to the previous screen.
 */
package com.syneno.slideshow.fragment.render

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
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
import com.syneno.slideshow.imagetovideo.OnFinishEncoderListener
import com.syneno.slideshow.imagetovideo.TimeUtils
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.interfaces.ServiceListener
import com.syneno.slideshow.java.MyDialog
import com.syneno.slideshow.java.PhotorThread
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.utils.LocalService

import es.dmoral.toasty.Toasty

/**
 * isMusic picks the ad placement and is passed on to SaveFragment; the other four flags are only
 * forwarded to LocalService.renderVideo.
 */
class RenderFragment constructor(
    private val isMusic: Boolean = false,
    private val mHasTrimAudio: Boolean = false,
    private val mHasLoopAudio: Boolean = false,
    private val isAudioVideo : Boolean = false,
    private val isMusicLonger : Boolean = false
) : MySupportFragment(),
    OnFinishEncoderListener, ServiceListener {

    private var mView: View? = null
    private var mMakeVideoHandler: Handler? = null
    private var startTime: Long = 0
    /**
     * Set by the first renderProgress call so the time estimate is computed only once per render.
     */
    private var isFirst = false
    /**
     * Set by renderSuccess; if navigation could not run then, onResume uses this flag with the
     * stored videoPath to open SaveFragment.
     */
    private var isRenderSuccess = false
    private var startTimeTrack: Long = 0
    private var isStop = false
    /**
     * Assigned only in onServiceConnected, so code that can run before the connection must check
     * isInitialized first.
     */
    private lateinit var mService: LocalService

    private var isCancel = false
    private var mVideoMaker: VideoMaker? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_render, container, false)
        return mView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mView = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vlogger( "Render_show")
        // Start point for the render duration in seconds that renderSuccess logs.
        startTimeTrack = System.currentTimeMillis()
        if(!AppConst.isRate) {
            isShowIap = false
        }
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        mVideoMaker = (activity as MainActivity).mainVideoMaker
        // startTime is taken inside the delayed block, so the estimate measures from the service
        // start and not from the animation end.
        PhotorThread.getInstance().runUIDelay({
            startTime = System.currentTimeMillis()
            startMyService()
        }, 1000)
        // The non-null assertion throws if the view is already gone when the animation ends.
        view?.findViewById<ImageView>(R.id.btn_cancel_render)!!.setOnClickListener {
            vlogger( "Render_Cancel_clicked")
            showPopupExit()
        }
        initView()
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        // Falls back to 1080 when no quality is stored, which displays as "1080p".
        val mQuality = Hawk.get("KEY_QUALITY", 1080)
        view?.findViewById<TextView>(R.id.txt_quality)!!.text = "${mQuality}p"
        view?.findViewById<TextView>(R.id.txtA)!!.text = "Video_${TimeUtils.parseTimeStampToString(System.currentTimeMillis())}.mp4"
        // Premium users get no ad container; others see ads only when a connection is available.
        if (AppConst.isPREMIUM){
            view?.findViewById<ShimmerFrameLayout>(R.id.adContainer)?.gone()
        }else{
            if (isHaveInternet()){
                view?.findViewById<LinearLayout>(R.id.layoutAd)?.show()
              showAds()
            }

        }
    }

    private fun showAds() {
        val placement = if (isMusic) "music" else "render"
        AdHolderOnline(activity).showAdsTotalOffline(placement, view?.findViewById(R.id.layoutAd),"",object :AdHolderOnline.AdHolderCallback{
            override fun onAdClose(adType: String?) {

            }

            override fun onAdFailToLoad(messageError: String?) {

            }

            override fun onAdOff() {

            }

            override fun onAdShow(network: String?, adtype: String?) {

            }

        })
    }

    private fun startMyService() {
        val context = context
        if (context != null) {
            val startServiceIntent = Intent(context, LocalService::class.java)
            // The service is started as well as bound, so unbinding later does not by itself stop
            // it; BIND_AUTO_CREATE creates it if it is not running.
            activity?.startService(startServiceIntent)
            activity?.bindService(startServiceIntent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * A null path from the encoder is handled as a render failure.
     */
    override fun onFinishEncoder(videoPath: String?) {
        mMakeVideoHandler?.removeCallbacksAndMessages(null)
        mMakeVideoHandler = null
        if (videoPath == null) {
            renderFailed()
            return
        }
        if (context != null) {
            PhotorTool.scanFile(context!!, videoPath)
        }
        (activity as MainActivity).isForeground()
        isSafe()
    }

    private fun nextAction(videoPath: String) {
        start(SaveFragment(isMusic, videoPath, false))
    }


    override fun onResume() {
        super.onResume()
        isStop = false
        if (isRenderSuccess) {
            // An empty path means renderSuccess never stored a result, for example when it
            // received null, so nothing is opened.
            if (videoPath != "") {
                isRenderSuccess = false
                MyDialog.getInstance().hideDialogConfirm()
                AdDialog.getInstance().hideLoading()
              nextAction(videoPath)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder: LocalService.LocalBinder = service as LocalService.LocalBinder
            mService = binder.getService()
            mService.setServiceListener(this@RenderFragment)
            // The listener is registered before rendering starts so that the first progress and
            // result callbacks reach this fragment.
            mService.renderVideo(
                mVideoMaker,
                isAudioVideo,
                mHasTrimAudio,
                mHasLoopAudio,
                isMusicLonger
            )
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    /**
     * Back is always consumed and sent through the same confirm dialog as the cancel button.
     */
    override fun onBackPressedSupport(): Boolean {
        showPopupExit()
        return true
    }

    private fun showPopupExit() {
        // The first handler, "no", only dismisses the dialog; the second, "yes", cancels the
        // render and leaves the screen.
        MyDialog.getInstance().showDialogConfirmCancelFalse(
            activity,
            R.string.do_you_want_cancel,
            R.string.no,
            R.string.yes,
            { dialog, which -> dialog.dismiss() },
            { dialog, which ->
                isCancel = true
                isShowIap = false
                dialog.dismiss()
                // the service may not be bound yet if the user cancels right away
                if (::mService.isInitialized) {
                    mService.cancelRender()
                }
                // As on success, unbinding is tried; it throws if the service was never bound.
                try {
                    activity?.unbindService(connection)
                } catch (e: Exception) {
                }
                pop()
            }
        )
    }

    private var videoPath: String = ""
    /**
     * Only a non-null path is stored and forwarded; navigation runs on the UI thread because this
     * callback can come from the service.
     */
    override fun renderSuccess(videoPath: String?) {

        val endTrackTime = System.currentTimeMillis()
        vlogger( "Render_success", "SSrenderTime_check", ((endTrackTime - startTimeTrack) / 1000).toString())
        try {
            // Unbinding twice, or without a binding, throws IllegalArgumentException, so errors
            // are swallowed here.
            activity?.unbindService(connection)
        } catch (e: Exception) {
        }
        var isForground = false
        isRenderSuccess = true
        // isRenderSuccess is already true at this point, but videoPath stays empty, so onResume
        // will not navigate.
        if (videoPath == null) {
            activity?.runOnUiThread {
                Toasty.error(context!!, context!!.getString(R.string.error_render), Toast.LENGTH_SHORT, true).show()
                pop()
            }
            return
        }
        if (context != null) {
            PhotorTool.scanFile(context!!, videoPath)
        }
        this.videoPath = videoPath
        try {
            // If the check throws, isForground stays false and navigation is left to onResume.
            isForground = (activity as MainActivity).isForeground()
        } catch (_: Exception) {
        }
        if (isSafe()) {
            if (isForground) {
                activity?.runOnUiThread {
                    isRenderSuccess = false

                    MyDialog.getInstance().hideDialogConfirm()
                    AdDialog.getInstance().hideLoading()
                   nextAction(videoPath)
                }
            }
        }

    }


    @SuppressLint("SetTextI18n")
    override fun renderProgress(progress: Int) {
        if (!isFirst) {
            isFirst = true
            // estimate from the time taken to reach the first progress step
            val renderTime: Long = (System.currentTimeMillis() - startTime) / 10
            val minutes: Long = renderTime / 60
            val seconds = renderTime % 60
            val renderTimeStr: String = if (minutes >= 1) {
                minutes.toString() + " " + getString(R.string.minutes) + " " + seconds + " " + getString(R.string.second)
            } else {
                seconds.toString() + " " + getString(R.string.second)
            }
            view?.findViewById<TextView>(R.id.txt_estime_time)?.text = renderTimeStr
        }
        // Values outside 0..100 are ignored, so the text and the bar keep their last valid value.
        if (progress in 0..100) {
            view?.findViewById<TextView>(R.id.txt_percent)?.text = "$progress%"
            view?.findViewById<ProgressBar>(R.id.progressPercentRender)?.progress = progress
        }
    }

    override fun renderFailed() {
        vlogger( "Render_failed")
        // renderFailed is also reached from onFinishEncoder with a null path; the toast and pop
        // run on the UI thread.
        activity?.unbindService(connection)
        activity?.runOnUiThread {
            Toasty.error(context!!, context!!.getString(R.string.error_render), Toast.LENGTH_SHORT, true).show()
            pop()
        }
    }

}

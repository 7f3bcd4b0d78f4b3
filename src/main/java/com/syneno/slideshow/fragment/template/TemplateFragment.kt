/*
 * Previews a slideshow template as a Lottie animation in which the user's photos replace image
 * assets, and prepares a VideoMakerTemplate that renders the same animation. When the enter
 * animation ends, the video maker is built from the template's music and duration, and the
 * animation is loaded from a file or an asset. Once the composition loads, each photo is decoded
 * on an IO coroutine, scaled to its asset's size and pushed into both the on-screen view and an
 * offscreen LottieAnimationView whose drawable the video maker uses. Decoded bitmaps are kept by
 * path in bitmapPool so reloadNewBitmap can reuse them. A main-looper Handler drives the countdown
 * dialogs, and jobLoadImage, the handler and the MediaPlayer are torn down in onDestroy.
 */
package com.syneno.slideshow.fragment.template

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.adconfigonline.AdHolderOnline
import com.adconfigonline.admob.ads.AdmobInterPreLoad
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.RenderMode
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.common.show
import com.syneno.slideshow.enumm.RemoteConfigEnum
import com.syneno.slideshow.fragment.BaseFragment
import com.syneno.slideshow.fragment.premium.PremiumFragmentManage
import com.syneno.slideshow.imagetovideo.VideoMakerTemplate
import com.syneno.slideshow.interfaces.TemplateCallback
import com.syneno.slideshow.java.ItemDragAdapterPhotoNew
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.template.AssetModel
import com.syneno.slideshow.models.template.TemplateNewModel
import com.syneno.slideshow.utils.PrefUtils
import com.syneno.slideshow.utils.RewardUlti
import com.yy.mobile.rollingtextview.RollingTextView
import com.zxy.tiny.Tiny

import java.io.File
import java.io.FileInputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The photos, template and callback come only through these constructor properties. listImage is
 * matched to the non-constant assets by index, so the i-th photo fills the i-th remaining asset.
 */
class TemplateFragment(
    var listImage: ArrayList<ImageNewModel>? = null,
    var templateModel: TemplateNewModel? = null,
    var templateCallback: TemplateCallback? = null
) : BaseFragment() {

    /**
     * Copied from templateCallback in onViewCreated.
     */
    var mTemplateCallback: TemplateCallback? = null
    /**
     * The lateinit maps are created in onCreate, so reading them before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mapBitmap: HashMap<String, Bitmap>
    lateinit var bitmapMapNew: HashMap<Int, Bitmap>
    // Values may be null when image decoding fails
    lateinit var bitmapPool: HashMap<String, Bitmap?>
    lateinit var mapBitmapId: HashMap<String, Int>
    private var listBitmap = arrayListOf<Bitmap>()
    var durationTemplate = 1f
    var currentPosID = 0
    var mAdapterListImage: ItemDragAdapterPhotoNew? = null
    /**
     * listImageConstant is read here, before initLottie uses it to filter assets. With a null
     * templateModel it stays null and no asset is filtered out.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mapBitmap = hashMapOf()
        bitmapMapNew = hashMapOf()
        bitmapPool = hashMapOf()
        mapBitmapId = hashMapOf()
        listImageConstant = templateModel?.listImageConstant
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates the layout; all view setup waits for onEnterAnimationEnd.
        return inflater?.inflate(R.layout.fragment_template, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mTemplateCallback = templateCallback
    }

    /**
     * The order matters: initVideoMaker must run before initLottie, because the composition
     * listener writes fps and size into mVideoMaker and hands it the offscreen drawable. Premium
     * users get the ad container hidden; everyone else gets an interstitial preloader and a
     * banner.
     */
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        vlogger("TempEdit_Show")
        setCurrentScreen("TempEdit_View")

        initVideoMaker()
        initLottie()
        initView()
        initRecycleImage()
        initAction()
        initLottieListener()
        if (AppConst.isPREMIUM) {
            requireView().findViewById<LinearLayout>(R.id.layout_ads).visibility = View.GONE
        } else {
            loadInter()
            showAds()
        }
    }
    /**
     * Picks the dialog layout from REMOTE_CONFIG_DIALOG_CONTENT, and TYPE_1 and any other value
     * use dialog_black_friday_2. Every layout used must contain the close, upgrade and watch-ads
     * views and the six RollingTextViews, since their lookups are dereferenced without null
     * checks.
     */
    fun showDialogCountDown() {
        var view: View = LayoutInflater.from(requireActivity())
            .inflate(R.layout.dialog_black_friday_2, null)
        when (AppConst.REMOTE_CONFIG_DIALOG_CONTENT) {
            RemoteConfigEnum.TYPE_1 -> {
                view = LayoutInflater.from(requireActivity())
                    .inflate(R.layout.dialog_black_friday_2, null)
            }

            RemoteConfigEnum.TYPE_2 -> {
                view = LayoutInflater.from(requireActivity())
                    .inflate(R.layout.dialog_content_christmas, null)
            }

            RemoteConfigEnum.TYPE_3 -> {
                view = LayoutInflater.from(requireActivity())
                    .inflate(R.layout.dialog_content_new_year, null)
            }

            else -> {
            }
        }
        // The dialog is not cancelable, so only the close, upgrade and watch-ads buttons dismiss
        // it.
        val dialog: Dialog = AlertDialog.Builder(requireActivity())
            .setView(view)
            .setCancelable(false)
            .create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Dismissing clears every pending callback on the shared handler, which stops the
        // self-reposting countdown runnable.
        dialog.setOnDismissListener { handler.removeCallbacksAndMessages(null) }
        // The first tick is posted with zero delay, so it runs on the main looper after show()
        // below returns.
        countDown(view)

        if (!dialog.isShowing) {
            dialog.show()
        }
        view.findViewById<ImageView>(R.id.ivCloseBlackFriday2).setOnClickListener {
            MainActivity.logEvent("Template_DialogPro_Cancel_Tap")
            dialog.dismiss()
        }

        view.findViewById<TextView>(R.id.tvUpgradeBlack).setOnClickListener {
            MainActivity.logEvent("Template_DialogPro_Upgrade_Tap")
            dialog.dismiss()
            AppConst.typeEvent = "IAP_Template_ProItem"
            start(PremiumFragmentManage.getPremiumFragment("TempVideoView_IAP_Param", "Premium_Check"))
        }

        view.findViewById<TextView>(R.id.tvWatchAds).setOnClickListener {
            MainActivity.logEvent("Template_DialogPro_Ads_Tap")
            dialog.dismiss()
            // On a reward, isRewarded is set and the export sheet is shown. Any exception from
            // showBottomExport is swallowed so the reward callback cannot crash, and load errors
            // are ignored.
            RewardUlti().loadAdReward(context, activity, object :
                RewardUlti.RewardCallback {
                override fun errorded(error: String) {

                }

                override fun rewarded() {
                    isRewarded = true
                    try {
                        showBottomExport()
                    } catch (e: Exception) {
                    }
                }
            }, lifecycle)
        }
    }

    /**
     * The same dialog flow as showDialogCountDown, but for the watermark: upgrade opens the
     * default premium screen, and a reward sets removeWatermark on the video maker and hides the
     * on-screen watermark overlay.
     */
    fun showDialogCountDown2() {
        var view: View = LayoutInflater.from(requireActivity())
            .inflate(R.layout.dialog_black_friday_2, null)
        when (AppConst.REMOTE_CONFIG_DIALOG_CONTENT) {
            RemoteConfigEnum.TYPE_1 -> {
                view = LayoutInflater.from(requireActivity())
                    .inflate(R.layout.dialog_black_friday_2, null)
            }

            RemoteConfigEnum.TYPE_2 -> {
                view = LayoutInflater.from(requireActivity())
                    .inflate(R.layout.dialog_content_christmas, null)
            }

            RemoteConfigEnum.TYPE_3 -> {
                view = LayoutInflater.from(requireActivity())
                    .inflate(R.layout.dialog_content_new_year, null)
            }

            else -> {
            }
        }
        val dialog: Dialog = AlertDialog.Builder(requireActivity())
            .setView(view)
            .setCancelable(false)
            .create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setOnDismissListener { handler.removeCallbacksAndMessages(null) }
        countDown(view)

        if (!dialog.isShowing) {
            dialog.show()
        }
        view.findViewById<ImageView>(R.id.ivCloseBlackFriday2).setOnClickListener {
            dialog.dismiss()
        }

        view.findViewById<TextView>(R.id.tvUpgradeBlack).setOnClickListener {
            AppConst.typeEvent = "IAP_Watermark"
            dialog.dismiss()
            start(PremiumFragmentManage.getPremiumFragment())
        }

        view.findViewById<TextView>(R.id.tvWatchAds).setOnClickListener {
            dialog.dismiss()
            RewardUlti().loadAdReward(context, activity, object :
                RewardUlti.RewardCallback {
                override fun errorded(error: String) {

                }

                override fun rewarded() {
                    vlogger("SS_ProContent", "Param", "UnlockSuccess")
                    mVideoMaker?.removeWatermark = true
                    this@TemplateFragment.view?.findViewById<ConstraintLayout>(R.id.viewWatermark)?.gone()

                }
            }, lifecycle)
        }
    }

    /**
     * A single main-looper handler, shared by the countdown runnable and cleared both on dialog
     * dismiss and in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This pattern must match the string countDown assembles from the stored date parts.
     */
    private val DATE_FORMAT2 = "yyyy-MM-dd HH:mm:ss"
    private val listKey = ArrayList<String>()
    private var list = ArrayList<String>()
    /**
     * Rebuilds the event time from the date parts in PrefUtils and parses it with SimpleDateFormat
     * in the default locale. parse throws ParseException if the assembled text does not fit
     * DATE_FORMAT2.
     */
    private fun countDown(view: View) {
        val dateFormat: DateFormat = SimpleDateFormat(DATE_FORMAT2)

        val eventDate: Date = dateFormat.parse(
            "${PrefUtils.getYear(context)}-${PrefUtils.getMonth(context)}-${PrefUtils.getDay(context)} ${PrefUtils.getHour(context)}:${PrefUtils.getMinute(context)}:${PrefUtils.getSeconds(context)}"
        )

        // Refreshes the remaining time every second
        handler.postDelayed(object : Runnable {
            override fun run() {
                val date = Date()
                // A worked example: a diff of 3,723,000 ms gives 1 hour, 2 minutes and 3 seconds,
                // shown as the digits 0 1 : 0 2 : 0 3.
                val diff: Long = eventDate.time - date.time
                // Hours are not reduced modulo 24, so 125 remaining hours shows as 12 in the first
                // digit and 5 in the second.
                val hours = diff / (60 * 60 * 1000)
                val minutes = diff / (60 * 1000) % 60
                val seconds = diff / 1000 % 60

                // The 400 ms roll duration and the letter spacing are re-applied on every tick. A
                // 400 ms roll fits within the 1000 ms tick, so each digit finishes rolling before
                // the next change.
                view.findViewById<RollingTextView>(R.id.tvHour1a).setAnimationDuration(400)
                view.findViewById<RollingTextView>(R.id.tvHour1a).setLetterSpacingExtra(10)
                view.findViewById<RollingTextView>(R.id.tvHour2a).setAnimationDuration(400)
                view.findViewById<RollingTextView>(R.id.tvHour2a).setLetterSpacingExtra(10)
                view.findViewById<RollingTextView>(R.id.tvMinute1a).setAnimationDuration(400)
                view.findViewById<RollingTextView>(R.id.tvMinute1a).setLetterSpacingExtra(10)
                view.findViewById<RollingTextView>(R.id.tvMinute2a).setAnimationDuration(400)
                view.findViewById<RollingTextView>(R.id.tvMinute2a).setLetterSpacingExtra(10)
                view.findViewById<RollingTextView>(R.id.tvSecond1a).setAnimationDuration(400)
                view.findViewById<RollingTextView>(R.id.tvSecond1a).setLetterSpacingExtra(10)
                view.findViewById<RollingTextView>(R.id.tvSecond2a).setAnimationDuration(400)
                view.findViewById<RollingTextView>(R.id.tvSecond2a).setLetterSpacingExtra(10)

                // Each value is split into a tens digit (value / 10) and a units digit (value %
                // 10) for the pair of rolling views.
                view.findViewById<RollingTextView>(R.id.tvHour1a).text =
                    (hours / 10).toString()
                view.findViewById<RollingTextView>(R.id.tvHour2a).text =
                    (hours % 10).toString()
                view.findViewById<RollingTextView>(R.id.tvMinute1a).text =
                    (minutes / 10).toString()
                view.findViewById<RollingTextView>(R.id.tvMinute2a).text =
                    (minutes % 10).toString()
                view.findViewById<RollingTextView>(R.id.tvSecond1a).text =
                    (seconds / 10).toString()
                view.findViewById<RollingTextView>(R.id.tvSecond2a).text =
                    (seconds % 10).toString()

                // Reposts itself on the main looper, so the digits refresh about once per second
                // until the dialog is dismissed or the screen is destroyed.
                handler.postDelayed(this, 1000)
            }

        }, 0)
    }

    /**
     * Pauses the preview whether the fragment is being hidden or shown again. Playback resumes
     * only through resumePreview.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        stopPreview()
    }

    var isShowAdInter = false
    var admobInterPreLoad: AdmobInterPreLoad? = null
    var currentTime = 0
    /**
     * Only creates the preloader object. isShowAdInter and currentTime are not touched here.
     */
    private fun loadInter() {
        admobInterPreLoad = AdmobInterPreLoad()
    }

    /**
     * Fills layout_ads through AdHolderOnline under the "create_video" key. All callbacks are
     * empty, so ad failures change nothing on screen.
     */
    fun showAds() {
        val adHolderOnline = AdHolderOnline(activity)
        adHolderOnline.showAdsTotalOffline(
            "create_video",
            view?.findViewById<LinearLayout>(R.id.layout_ads),
            "",
            object : AdHolderOnline.AdHolderCallback {
                override fun onAdShow(network: String, adtype: String) {
                }

                override fun onAdFailToLoad(messageError: String) {
                }

                override fun onAdClose(adType: String) {
                }

                override fun onAdOff() {
                }
            })
    }

    /**
     * Hands this same VideoMakerTemplate instance, with its audio, Lottie drawable and watermark
     * flag, to the render screen rather than building a new one.
     */
    fun saveVideo() {
        val renderTemplateFragment = RenderTemplateFragment()
        renderTemplateFragment.mVideoMaker = mVideoMaker
        start(renderTemplateFragment)
    }

    var mVideoMaker: VideoMakerTemplate? = null
    private var listAsset: ArrayList<AssetModel>? = null
    private var listImageConstant: List<String>? = null
    /**
     * context!! and activity!! throw if the fragment is detached. Audio is added only when both
     * music and its audio are present.
     */
    private fun initVideoMaker() {
        mVideoMaker = VideoMakerTemplate()
        mVideoMaker?.setContext(context!!, activity!!)
        templateModel?.music?.apply {
            audio?.apply {
                mVideoMaker?.addAudio(this)
            }
        }
        // The end time is in whole seconds, rounded up past the duration: 15500 ms gives 15 after
        // the division and toInt, plus 1 gives 16.
        templateModel?.duration?.div(1000)?.toInt()?.plus(1)?.let {
            mVideoMaker?.mEndTimeAudio = it
        }
    }

    /**
     * Shows the play button and pauses both the animation and the audio. The IllegalStateException
     * from MediaPlayer.pause in an invalid state is ignored.
     */
    fun stopPreview() {
        view?.findViewById<ImageView>(R.id.btnPlay)?.show()
        view?.findViewById<LottieAnimationView>(R.id.lottieView)?.pauseAnimation()
        try {
            mediaPlayer?.pause()
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Unlike stopPreview, this uses requireView, so calling it without a view throws
     * IllegalStateException.
     */
    fun resumePreview() {
        view?.findViewById<ImageView>(R.id.btnPlay)?.gone()
        requireView().findViewById<LottieAnimationView>(R.id.lottieView).resumeAnimation()
        try {
            mediaPlayer?.start()
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Created by initMediaPlayer on first playback and released in onDestroy.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * Guards the one-time start of playback, the layout fit and the watermark after the first
     * photo is processed.
     */
    private var isFirstPlay = false
    /**
     * Never attached to the screen. It receives the same composition and bitmap updates as the
     * visible view, so the drawable given to the video maker renders what the preview shows.
     */
    private var lottieViewNew: LottieAnimationView? = null
    private fun initLottie() {
        // Iterates over a copy, because removing from listAsset while iterating it directly would
        // throw ConcurrentModificationException. For assets [a, b, c] with constants [b],
        // listAsset becomes [a, c], so photo 0 fills a and photo 1 fills c.
        val listTemp = arrayListOf<AssetModel>()
        listAsset = templateModel?.listAsset
        // Constant images are not replaced by user photos
        if (listAsset != null && listImageConstant != null) {
            listTemp.addAll(listAsset!!)
            listTemp.forEach {
                if (listImageConstant!!.contains(it.id)) {
                    // listAsset is the template's own list, so the constant assets are removed
                    // from templateModel in place.
                    listAsset?.remove(it)
                }
            }
        }
        listTemp.clear()
        requireView().findViewById<LottieAnimationView>(R.id.lottieView)
            .setRenderMode(RenderMode.HARDWARE)
        requireView().findViewById<LottieAnimationView>(R.id.lottieView).setCacheComposition(false)
        lottieViewNew = LottieAnimationView(context)
        lottieViewNew?.setCacheComposition(false)
        templateModel?.apply {
            // Testing templates load from the app assets by name. Otherwise the JSON is streamed
            // from templatePath, and a failure shows a toast and pops this screen.
            if (isTesting) {
                requireView().findViewById<LottieAnimationView>(R.id.lottieView)
                    .setAnimation(assetName)
            } else {
                try {
                    val file = File(templatePath)
                    val stream = FileInputStream(file)
                    requireView().findViewById<LottieAnimationView>(R.id.lottieView)
                        .setAnimation(stream, null)
                } catch (e: Exception) {
                    try {
                        Toast.makeText(requireActivity(), R.string.cannot_play, Toast.LENGTH_SHORT)
                            .show()
                        pop()
                    } catch (e: Exception) {
                    }
                }

            }

        }
        // Runs once the composition is ready. The video's fps, width and height are taken from the
        // composition's frame rate and bounds.
        requireView().findViewById<LottieAnimationView>(R.id.lottieView)
            .addLottieOnCompositionLoadedListener { composition ->
                mVideoMaker?.fps = composition.frameRate.toInt()
                mVideoMaker?.videoWidth = composition.bounds.right
                mVideoMaker?.videoHeight = composition.bounds.bottom

                lottieViewNew?.setComposition(composition)
                this@TemplateFragment.lottieComposition = composition
                // Runs on IO under jobLoadImage, so onDestroy cancels it at its next suspension
                // point. Photos beyond the number of assets are still decoded and pooled but not
                // drawn, and photos with a null path are skipped.
                CoroutineScope(Dispatchers.IO + jobLoadImage).launch {
                    listImage!!.forEachIndexed { index, imageModel ->
                        var bitmap: Bitmap? = null
                        val path = imageModel.path
                        if (path != null) {
                            bitmap = Tiny.getInstance().source(path).asBitmap()
                                .withOptions(Tiny.BitmapCompressOptions()).compressSync().bitmap
                            val decoded = bitmap
                            if (listAsset != null) {
                                if (index >= 0 && index < listAsset!!.size) {
                                    listAsset?.get(index)?.apply {
                                        // Scaled to the asset's own width and height, and the
                                        // scaled bitmap is applied to both views on the main
                                        // thread.
                                        bitmap =
                                            PhotorTool.scalePreserveRatio(
                                                context, bitmap,
                                                width, height
                                            )
                                        val id = this.id
                                        withContext(Dispatchers.Main) {
                                            bitmap?.apply {
                                                view?.findViewById<LottieAnimationView>(R.id.lottieView)
                                                    ?.updateBitmap(id, bitmap)
                                                lottieViewNew?.updateBitmap(id, bitmap)
                                            }
                                        }
                                    }
                                }
                            }
                            // The pool keeps the unscaled decode, so reloadNewBitmap can rescale
                            // it if photos move to a different asset.
                            if (decoded != null) {
                                bitmapPool[path] = decoded
                            }
                        }

                        // Triggers on the first loop iteration, even one with a null path, so
                        // playback starts while later photos are still decoding.
                        if (!isFirstPlay) {
                            isFirstPlay = true
                            withContext(Dispatchers.Main) {
                                view?.findViewById<LottieAnimationView>(R.id.lottieView)
                                    ?.show()
                                view?.findViewById<LottieAnimationView>(R.id.lottieView)
                                    ?.playAnimation()
                                initMediaPlayer()

                                // A one-shot layout listener: it removes itself, then shrinks the
                                // view to the video's aspect ratio.
                                requireView().findViewById<LottieAnimationView>(R.id.lottieView)
                                    .viewTreeObserver.addOnGlobalLayoutListener(object :
                                        ViewTreeObserver.OnGlobalLayoutListener {
                                        override fun onGlobalLayout() {
                                            requireView().findViewById<LottieAnimationView>(R.id.lottieView)
                                                .viewTreeObserver.removeGlobalOnLayoutListener(this)
                                            val width =
                                                requireView().findViewById<LottieAnimationView>(R.id.lottieView).width
                                            val height =
                                                requireView().findViewById<LottieAnimationView>(R.id.lottieView).height

                                            var newWidth = width
                                            var newHeight = height

                                            // Fit the preview to the video aspect ratio
                                            val aspectRatioImage =
                                                mVideoMaker!!.videoWidth.toFloat() / mVideoMaker!!.videoHeight.toFloat()
                                            val ratioSurface = width.toFloat() / height.toFloat()
                                            // For a 1080x1920 view and a 1080x1080 video, 1.0 >
                                            // 0.5625, so the height becomes 1080. For a 720x1280
                                            // video in a 1080x1080 view, 0.5625 < 1.0, so the
                                            // width becomes 607.
                                            if (aspectRatioImage > ratioSurface) {
                                                newHeight = (width / aspectRatioImage).toInt()
                                            } else {
                                                newWidth = (height * aspectRatioImage).toInt()
                                            }

                                            requireView().findViewById<LottieAnimationView>(R.id.lottieView).layoutParams.height =
                                                newHeight
                                            requireView().findViewById<LottieAnimationView>(R.id.lottieView).layoutParams.width =
                                                newWidth

                                            // The no-argument Handler binds to the current (main)
                                            // looper. The watermark appears 200 ms after the
                                            // resize and is laid out again.
                                            Handler().postDelayed({
                                                view?.findViewById<ConstraintLayout>(
                                                    R.id.viewWatermark
                                                )?.show()

                                                view?.findViewById<ConstraintLayout>(R.id.viewWatermark)
                                                    ?.requestLayout()
                                            }, 200)
                                        }
                                    })
                            }
                        }
                    }
                }
                // lottieViewNew was assigned before this listener was added, so the !! holds here.
                setDuration(composition.duration)
                lottieDrawable = view?.findViewById<LottieAnimationView>(R.id.lottieView)
                    ?.getLottieDrawable()
                if (mVideoMaker != null) {
                    mVideoMaker?.setLottieDrawable(lottieViewNew!!.getLottieDrawable())
                }
            }

    }

    /**
     * The parent job for both image-loading coroutines. Once cancelled, coroutines launched with
     * it no longer run.
     */
    private val jobLoadImage = Job()
    /**
     * Reuses pooled decodes, decodes any missing ones and rescales each to its asset. After all
     * updates it rewinds the animation and audio to the start and resumes playback.
     */
    fun reloadNewBitmap() {
        CoroutineScope(Dispatchers.IO + jobLoadImage).launch {
            listImage!!.forEachIndexed { position, model ->
                var bitmap: Bitmap? = null
                model.path?.let { path ->
                    bitmap = bitmapPool[path]
                    if (bitmap == null) {
                        bitmap = Tiny.getInstance().source(path).asBitmap()
                            .withOptions(Tiny.BitmapCompressOptions()).compressSync().bitmap
                        // A failed decode is stored as null, and null reads as missing, so that
                        // path is retried on the next reload.
                        bitmapPool[path] = bitmap
                    }
                    if (listAsset != null) {
                        if (position >= 0 && position < listAsset!!.size) {
                            listAsset?.get(position)?.apply {
                                bitmap =
                                    PhotorTool.scalePreserveRatio(
                                        context, bitmap,
                                        width, height
                                    )
                                val id = this.id
                                withContext(Dispatchers.Main) {
                                    view?.findViewById<LottieAnimationView>(R.id.lottieView)
                                        ?.updateBitmap(id, bitmap)
                                    lottieViewNew?.updateBitmap(id, bitmap)
                                }
                            }
                        }
                    }
                }
            }
            withContext(Dispatchers.Main) {
                view?.findViewById<LottieAnimationView>(R.id.lottieView)?.setProgress(0F)
                mediaPlayer?.seekTo(0)
                resumePreview()
            }
        }
    }

    /**
     * Set in the composition listener, so reading it before the composition loads throws.
     */
    lateinit var lottieComposition: LottieComposition
    private var lottieDrawable: LottieDrawable? = null
    private var positionBitmap = 0
    var isRewarded = false
    /**
     * Premium users get default back handling (false). Otherwise the press is consumed and the
     * screen pops in the callback passed to showAdsLoadFail.
     */
    override fun onBackPressedSupport(): Boolean {
        vlogger("TempEdit_Back_Tap")
        stopPreview()
        if (AppConst.isPREMIUM) {
            return false
        } else {
            showAdsLoadFail {
                pop()
            }
            return true
        }
    }

    /**
     * Cancels the image coroutines, clears all handler callbacks including the countdown, then
     * releases the player, ignoring any release exception.
     */
    override fun onDestroy() {
        super.onDestroy()
        jobLoadImage.cancel()
        handler.removeCallbacksAndMessages(null)
        try {
            mediaPlayer?.release()
        } catch (e: Exception) {

        }
    }

    companion object {
        private const val TAG = "dsk1"
    }

    /**
     * Pauses the preview when the fragment stops; nothing resumes it automatically.
     */
    override fun onStop() {
        super.onStop()
        stopPreview()
    }

}

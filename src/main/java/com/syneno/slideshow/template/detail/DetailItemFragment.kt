/*
 * Shows one template in a paged detail preview: a Lottie animation, an optional music track played
 * through ExoPlayer, a seek bar with time labels, a song-details dialog and a button to use the
 * template. Every page shares one activity-scoped DetailTemplateViewModel. Its positionPlay value
 * picks which page plays, and its isPauseAll value pauses every page. Loading runs in order: first
 * the composition, then the music, and playback can start only once isLoadLottieSuccess is set.
 * The Use button hands the template to the view model with its image asset list. It reads that
 * list from Hawk under the template's coreName, or builds it by stepping a hidden second animation
 * view through the whole animation.
 */
package com.syneno.slideshow.template.detail

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spanned
import android.text.SpannableString
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.RenderMode
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.firebase.analytics.FirebaseAnalytics
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.common.setImageTint
import com.syneno.slideshow.common.show
import com.syneno.slideshow.customView.CustomTypefaceSpan
import com.syneno.slideshow.imagetovideo.ConvertDurationUtils
import com.syneno.slideshow.java.MyDialog
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.music.Music
import com.syneno.slideshow.models.template.AssetModel
import com.syneno.slideshow.models.template.TemplateNewModel
import com.syneno.slideshow.utils.TimeUtils
import com.syneno.slideshow.utils.displayToast
import com.syneno.slideshow.utils.setPreventDoubleClickScaleView
import com.syneno.slideshow.utils.ViewUtils

import kotlin.math.roundToInt

/**
 * position is this page's index, compared with positionPlay. The default -1 never equals a
 * non-negative page index. A null templateNewModel means initView never runs, so the inflated
 * layout stays without listeners or data.
 */
class DetailItemFragment(private val position: Int = -1, val templateNewModel: TemplateNewModel? = null) :
    Fragment() {
    /**
     * Created only in playMusic, so it stays null for a template without music. It is released
     * before a replacement is built and again in onDestroy.
     */
    private var simpleExoPlayer: SimpleExoPlayer? = null
    /**
     * Filled by the image callback on the hidden view. assetIds holds the ids already seen, so a
     * repeated request for the same asset adds nothing.
     */
    var listAsset = arrayListOf<AssetModel>()
    private var assetIds = arrayListOf<String>()
    lateinit var detailTemplateViewModel: DetailTemplateViewModel
    /**
     * Gates the positionPlay start and the Use button. Until it is true, the button only shows a
     * wait toast.
     */
    private var isLoadLottieSuccess = false
    private var isLoadMusicSuccess = false
    private var isPlay = false
    /**
     * True while positionPlay names this page. A load that finishes later reads it to start
     * playback by itself.
     */
    private var isNeedPlayVideo = false
    /**
     * Composition duration in milliseconds, rounded. For example, 5400.4 becomes 5400, and at
     * progress 0.5 currentTimeVideo becomes 2700.
     */
    private var totalTime = 0
    var currentTimeVideo = 0
    private var myTypeface: Typeface? = null
    private var text = ""
    /**
     * Set once the hidden view's sweep reaches the end and the asset list has been stored.
     */
    var isDone = false
    private var isClickDone = false
    /**
     * Reset to true by each playMusic call, so every new player gets its own first READY.
     */
    private var isFirstLoad = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keyed on the activity rather than the fragment, so all pages observe and write the same
        // instance.
        detailTemplateViewModel = ViewModelProvider(activity as FragmentActivity)[DetailTemplateViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.item_detail_template, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pauses both animation and audio whenever this fragment's lifecycle reaches ON_PAUSE.
        lifecycle.addObserver(LifecycleEventObserver { source, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    pausePreview()
                }
                else -> {}
            }
        })
        initViewModel()
        templateNewModel?.let { initView(it) }
    }

    private fun actionPlayMusic(model: TemplateNewModel) {
        if (!model.isTesting && model.music != null) {
            model.music!!.audio

        }
    }

    private fun initViewModel() {
        // Only a true value pauses; a false value leaves the page as it is.
        detailTemplateViewModel.isPauseAll.observe(viewLifecycleOwner) {
            if (it) {
                isPlay = false
                pausePreview()


            }
        }
        // Every emission first shows the pause icon on every page. Only the matching, loaded page
        // then hides it and starts. Example: with positionPlay 3, page 2 clears isNeedPlayVideo.
        // Page 3 rewinds the animation to 0 and seeks the audio to 0, so both start together. If
        // page 3 has not finished loading, only the flag is set.
        detailTemplateViewModel.positionPlay.observe(viewLifecycleOwner) {
            view?.findViewById<AppCompatImageView>(R.id.img_pause_template)?.show()
            if (it == null || position != it) {
                isNeedPlayVideo = false
            } else {
                Log.d("dsk123", "position play ${position}")
                isNeedPlayVideo = true
                if (isLoadLottieSuccess) {
                    view?.findViewById<AppCompatImageView>(R.id.img_pause_template)?.gone()
                    isPlay = true
                    view?.findViewById<LottieAnimationView>(R.id.lottieViewDetail)?.progress =
                        0f
                    requireView().findViewById<LottieAnimationView>(R.id.lottieViewDetail)
                        .playAnimation()
                    simpleExoPlayer?.seekTo(0)
                    simpleExoPlayer?.play()
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initView(item: TemplateNewModel) {
        // Built once and reused for the license label in showDialog.
        if (myTypeface == null) {
            myTypeface = Typeface.create(ResourcesCompat.getFont(context!!, R.font.dosis_bold), Typeface.NORMAL)
        }
        // ViewUtils.canTouch throttles taps. A template without music opens no dialog.
        requireView().findViewById<TextView>(R.id.tvMusic).setOnClickListener {
            if (!ViewUtils.canTouch()) return@setOnClickListener
            if (item.music != null) {
                showDialog(item.music!!)
            }
        }
        requireView().findViewById<ImageView>(R.id.imvMusic).setOnClickListener {
            if (!ViewUtils.canTouch()) return@setOnClickListener
            if (item.music != null) {
                showDialog(item.music!!)
            }
        }
        with(requireView().findViewById<LottieAnimationView>(R.id.lottieViewDetail)) {
          setRenderMode(RenderMode.HARDWARE)

            // A testing template loads a bundled asset by name. Any other template loads from its
            // URL, and the URL also serves as the cache key.
            if (item.isTesting) {
                setAnimation(item.assetName)
            } else {
                setAnimationFromUrl(item.templateUrl, item.templateUrl)
            }
        }

        // The duration arrives in milliseconds and is divided by 1000 for the label. Images listed
        // in listImageConstant are not counted as needed. For example, 12 composition images with
        // 2 constants give 8.
        requireView().findViewById<LottieAnimationView>(R.id.lottieViewDetail).addLottieOnCompositionLoadedListener {
            item.isLoadSuccess = true
            totalTime = it.duration.roundToInt()
            item.duration = it.duration
            item.timeString = ConvertDurationUtils.convertDurationText((it.duration / 1000).toInt())
            if (item.listImageConstant != null) {
                item.numberImage = it.images.size - item.listImageConstant!!.size
            } else {
                item.numberImage = it.images.size
            }

            // The empty catch absorbs the exception requireView throws when the view is already
            // gone.
            try {
                requireView().findViewById<TextView>(R.id.tvDurationPlay)?.text = item.timeString
                requireView().findViewById<TextView>(R.id.tvImage).text =
                    (context?.getString(R.string.image_needed) + " " + item.numberImage)
            } catch (e: Exception) {
            }
            // The hidden view gets the same composition so that its image callback sees the same
            // assets.
            view?.findViewById<LottieAnimationView>(R.id.lottieViewTestNew)?.setComposition(it)
            // Collect every image asset of the composition once
            view?.findViewById<LottieAnimationView>(R.id.lottieViewTestNew)?.setImageIdCallback { asset ->
                if (!assetIds.contains(asset.id)) {
                    listAsset.add(
                        AssetModel(
                            asset.id,
                            asset.width,
                            asset.height
                        )
                    )
                    assetIds.add(asset.id)
                }

            }
            // Music loads only after the composition, so the READY start always has a duration to
            // sync against. A template without music is ready now, and a page already selected
            // starts through the positionPlay observer.
            if (item.music != null && item.music!!.audio != null)
                playMusic(item.music!!.audio!!)
            else {
                isLoadLottieSuccess = true
                view?.findViewById<ProgressBar>(R.id.progressItemTemplate)?.gone()
                // Re-posting this page's position re-runs the positionPlay observer on every page.
                // This time isLoadLottieSuccess is true, so this page starts.
                if (isNeedPlayVideo) detailTemplateViewModel.positionPlay.value = position
            }
        }
        // animatedValue is the animation progress from 0 to 1, while the seek bar runs from 0 to
        // 100. Example: totalTime 5000 at progress 0.25 gives currentTimeVideo 1250 and bar 25.
        requireView().findViewById<LottieAnimationView>(R.id.lottieViewDetail).addAnimatorUpdateListener {

            val currentProgress = it.animatedValue as Float
            currentTimeVideo = (totalTime * currentProgress).roundToInt()
            view?.findViewById<RangeSeekBar>(R.id.sbPlay)?.progress =
                currentProgress * 100f
            view?.findViewById<TextView>(R.id.tvCurrentPlay)?.text =
                TimeUtils.formatMillisToTimeProgress((item.duration * currentProgress).toLong())
        }
        requireView().findViewById<LottieAnimationView>(R.id.lottieViewDetail).addAnimatorListener(object :
            Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {

            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            // Each time the animation loops, the audio restarts from 0, so the music lines up with
            // every cycle.
            override fun onAnimationRepeat(animation: Animator?) {
                simpleExoPlayer?.seekTo(0)
            }
        })
        // A tap toggles on isAnimating: it pauses a running preview and resumes a stopped one.
        requireView().findViewById<LottieAnimationView>(R.id.lottieViewDetail).setOnClickListener {
            if (requireView().findViewById<LottieAnimationView>(R.id.lottieViewDetail).isAnimating) {
                vlogger("TempPreview_PlayVideo_Param", "Play_Check", "Pause")
                pausePreview()
            } else {
                vlogger("TempPreview_PlayVideo_Param", "Play_Check", "Play")

                resumePreview()
            }
        }

        requireView().findViewById<RangeSeekBar>(R.id.sbPlay).setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(
                view: RangeSeekBar,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean,
            ) {
                // Progress set from code, as in the update listener, is skipped here, so the bar
                // does not feed back into the animation. A drag with leftValue 40 sets progress
                // 0.4 and pauses while the finger moves.
                if (isFromUser) {
                    requireView().findViewById<LottieAnimationView>(R.id.lottieViewDetail)?.progress =
                        leftValue / 100
                    requireView().findViewById<LottieAnimationView>(R.id.lottieViewDetail)?.postInvalidate()
                    pausePreview()
                }

            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
            }

            // On release, the bar value becomes a 0 to 1 fraction, and the audio seeks to the
            // matching millisecond. For example, fraction 0.5 on an 8000 ms template seeks to
            // 4000. Playback then resumes from there.
            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                vlogger("TempPreview_PlayVideo_Param", "Play_Check", "Reel")

                val progress =
                    (view.leftSeekBar.progress) / 100
                requireView().findViewById<LottieAnimationView>(R.id.lottieViewDetail)?.progress =
                    progress
                simpleExoPlayer?.seekTo((progress * item.duration).toLong())
                resumePreview()
            }

            override fun onProgress(view: RangeSeekBar?, progress: Float) {

            }
        })
        // isSelected is set because a TextView only scrolls a marquee while selected.
        requireView().findViewById<TextView>(R.id.tvMusic).isSelected = true
        requireView().findViewById<TextView>(R.id.tvMusic).text = item.musicName
        requireView().findViewById<TextView>(R.id.tvImage).isSelected = true
        // The count shown here is whatever numberImage held before loading; the composition
        // listener rewrites it later.
        requireView().findViewById<TextView>(R.id.tvImage).text =
            (context?.getString(R.string.image_needed) + " " + item.numberImage)

        requireView().findViewById<TextView>(R.id.tvNameTemplate).text = item.name
        requireView().findViewById<TextView>(R.id.tvDurationPlay).text = item.timeString
        // INVISIBLE rather than GONE keeps the badge's space in the layout.
        if (item.isPro) {
            requireView().findViewById<ImageView>(R.id.imvPremium).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.imvPremium).visibility = View.INVISIBLE
        }
        // Pauses before popping, so the audio does not keep playing behind the next screen.
        requireView().findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            pausePreview()
            detailTemplateViewModel.pop()
        }
        requireView().findViewById<ImageView>(R.id.imvFavorite).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.imvFavorite).setImageTint(Color.RED)
        }
        requireView().findViewById<ImageView>(R.id.imvPremium).setOnClickListener {

        }

        // Runs only once loading has finished. Before that, the else branch shows a toast.
        requireView().findViewById<View>(R.id.tvUserTemplate).setPreventDoubleClickScaleView {
            item ?: return@setPreventDoubleClickScaleView
            if (isLoadLottieSuccess) {
                MainActivity.logEvent(
                    "TemPreview_Content_Param", "Content_ID", item.templateId
                )
                pausePreview()
                // Hawk.get with a null default returns null when nothing is stored under coreName,
                // and only that case starts the sweep.
                Hawk.get<ArrayList<AssetModel>>(item.coreName, null)?.let {
                    item.listAsset = it
                    detailTemplateViewModel.templateUse = item
                } ?: run {
                    // The sweep advances 0.01 per step, with a 10 ms delay between steps. That
                    // gives about 100 steps, so it lasts at least one second under a loading
                    // dialog.
                    var progress = 0.01f
                    MyDialog.getInstance().showLoadingWithMessage(
                        activity, getString(R.string.please_wait_a_second)
                    )
                    // Step the hidden test view through the whole animation so all image assets get collected
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            // At the end, the hidden view is rewound, stopped and hidden, and the
                            // collected list is stored under coreName for later uses. The loading
                            // dialog closes 200 ms later, and its failure is ignored.
                            if (progress >= 1f) {
                                isDone = true
                                view?.findViewById<LottieAnimationView>(R.id.lottieViewTestNew)?.progress = 0f
                                view?.findViewById<LottieAnimationView>(R.id.lottieViewTestNew)?.cancelAnimation()
                                view?.findViewById<LottieAnimationView>(R.id.lottieViewTestNew)?.gone()
                                Hawk.put(item.coreName, listAsset)
                                Handler().postDelayed({
                                    try {
                                        MyDialog.getInstance().hideLoading()
                                    } catch (e: Exception) {
                                    }
                                }, 200)
                                item?.listAsset = listAsset
                                detailTemplateViewModel.templateUse = item!!
                            } else {
                                view?.findViewById<LottieAnimationView>(R.id.lottieViewTestNew)?.progress = progress

                                progress += 0.01f
                                Handler().postDelayed(this, 10)

                            }

                        }
                    }, 0)

                }

            }
            else {

                // Shown when the composition or the first audio READY has not yet arrived.
                displayToast(R.string.please_wait_a_second)

            }

        }
    }

    @SuppressLint("UseRequireInsteadOfGet")
    fun showDialog(music: Music) {
        pausePreview()
        val context = context
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val dialogView: View = inflater.inflate(R.layout.dialog_song_detail, null)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alertDialog: AlertDialog = builder.create()
        val viewReportSong: LinearLayout = dialogView.findViewById(R.id
                .viewReportSong)
        viewReportSong.setPreventDoubleClickScaleView {
            PhotorTool.sendEmailMoree(context,  arrayOf("support@app.example"),
                "Pixshow Feedback_Report song [" + music.name + "]",  "This song has a copyright policy issue")
        }
        dialogView.findViewById<TextView>(R.id.tv_detail_song_name).text = music.name
        dialogView.findViewById<TextView>(R.id.tv_detail_song_singer).text = music.artist
        // music.duration is in milliseconds and is divided to whole seconds before formatting.
        dialogView.findViewById<TextView>(R.id.tv_detail_song_time).text = ConvertDurationUtils.convertDurationText(music.duration.toInt() / 1000)


        val licenseLabel: String = context!!.getString(R.string.license)
        // The span covers only the label. For a label of length 8, characters 0 to 8 use
        // myTypeface, and the license text after the space keeps the default font.
        val licenseText = SpannableString("$licenseLabel ${music.license}")
        licenseText.setSpan(CustomTypefaceSpan("", myTypeface), 0, licenseLabel.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val tvLicense = dialogView.findViewById<TextView>(R.id.tv_dialog_song_license)
        tvLicense.text = licenseText
        val btnClose = dialogView.findViewById<ImageView>(R.id.btn_dialog_song_close)
        btnClose.setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.show()
        // The window exists only after show(). A transparent background leaves just the inflated
        // layout visible.
        alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Every step uses ?., so the call does nothing harmful when the view or player is absent. A
     * failing pause is ignored.
     */
    private fun pausePreview() {
        Log.d("dsk3", "pausePreview: ")
        isPlay = false
        view?.findViewById<LottieAnimationView>(R.id.lottieViewDetail)?.pauseAnimation()
        view?.findViewById<AppCompatImageView>(R.id.img_pause_template)?.show()
        try {
            simpleExoPlayer?.pause()
        } catch (e: Exception) {

        }
    }

    /**
     * requireView means this must run while the view exists. resumeAnimation continues from the
     * current progress instead of restarting.
     */
    private fun resumePreview() {
        requireView().findViewById<LottieAnimationView>(R.id.lottieViewDetail).resumeAnimation()
        view?.findViewById<AppCompatImageView>(R.id.img_pause_template)?.gone()
        simpleExoPlayer?.play()

    }

    private fun playMusic(url: String) {
        // Marks the coming READY as the first one for the new player.
        isFirstLoad = true
        // The previous player is released before a new one replaces it, so two tracks never sound
        // together.
        simpleExoPlayer?.release()
        // Without a context, no new player is built.
        if(context==null) {return}
        val userAgent: String = Util.getUserAgent(this.context!!, "slideshow")
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(this.context!!, userAgent)
        val mediaSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url))
        val mediaSourceFactory: MediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
        simpleExoPlayer = SimpleExoPlayer.Builder(this.context!!).setMediaSourceFactory(mediaSourceFactory).build()
        // Buffering does not start sound. Audio begins only through the explicit play() calls that
        // go with the animation.
        simpleExoPlayer?.playWhenReady = false
        simpleExoPlayer?.addListener(object : Player.EventListener {
            override fun onIsLoadingChanged(isLoading: Boolean) {
                super.onIsLoadingChanged(isLoading)
            }
            // A song that fails to load leaves the page ready, to play without it.
            override fun onPlayerError(error: ExoPlaybackException) {
                // An error is routed through the READY path, so isLoadLottieSuccess and the
                // pending start still happen.
                onPlaybackStateChanged(Player.STATE_READY)
            }
            override fun onPlaybackStateChanged(state: Int) {
                super.onPlaybackStateChanged(state)
                // Only the first READY of each player counts. For a template with music it is the
                // sole place that sets isLoadLottieSuccess, so both the Use button and a
                // positionPlay start wait for the audio to buffer, not only for the composition.
                if (state == Player.STATE_READY) {
                    if (isFirstLoad) {
                        isLoadLottieSuccess = true

                        view?.findViewById<ProgressBar>(R.id.progressItemTemplate)?.gone()
                        isFirstLoad = false
                        if (isNeedPlayVideo) {
                            view?.findViewById<AppCompatImageView>(R.id.img_pause_template)?.gone()
                            isPlay = true
                            view?.findViewById<LottieAnimationView>(R.id.lottieViewDetail)?.progress = 0f
                            requireView().findViewById<LottieAnimationView>(R.id.lottieViewDetail).playAnimation()
                            simpleExoPlayer?.seekTo(0)
                            simpleExoPlayer?.play()
                        }
                    }

                }
            }

        })
        // The source is added and prepare is called only after the listener is attached, so the
        // first READY reaches it.
        simpleExoPlayer?.addMediaSource(mediaSource)
        simpleExoPlayer?.prepare()

    }

    override fun onStop() {
        super.onStop()
        // Pauses on stop as well as on ON_PAUSE, so no audio continues after the fragment leaves
        // the screen.
        pausePreview()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Frees the player's resources, and any failure while releasing is ignored.
            simpleExoPlayer?.release()
        } catch (e: Exception) {

        }
    }


    /**
     * Sends one event carrying a single string parameter. context!! requires the fragment to be
     * attached, and the shared analytics instance is fetched again on each call.
     */
    fun vlogger(eventName: String, key: String, value: String) {
        MainActivity.firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        val bundle = Bundle()
        bundle.putString(key, value)
        MainActivity.firebaseAnalytics.logEvent(eventName, bundle)
    }
}

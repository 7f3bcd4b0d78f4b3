/*
 * Drives the GIF editor. onViewCreated builds a VideoMaker from the picked paths, wires the
 * preview, draw view and GIF timeline through a MyVideoPlayerGif and controllers, then starts the
 * preview. The menu and buttons open one panel at a time through openPanel, which records
 * currentViewShow; Done, Cancel and Back read that state to close panels and to restore the saved
 * transitions, theme or seconds per photo. Pro items pass through canUse, which parks the blocked
 * action in pendingPro until purchaseSuccess. Music, effects and export all act on the shared
 * mVideoMaker, and export hands it to startRender.
 */
package com.syneno.slideshow.fragment.gif

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.adconfigonline.admob.ads.AdmobInterPreLoad
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.components.MyEditGifController
import com.syneno.slideshow.components.MyStickerController
import com.syneno.slideshow.components.MyTextController
import com.syneno.slideshow.components.MyThemeController
import com.syneno.slideshow.components.MyTranController
import com.syneno.slideshow.components.MyVideoPlayerGif
import com.syneno.slideshow.components.fetchTransition
import com.syneno.slideshow.components.localSong
import com.syneno.slideshow.customView.CustomDrawView
import com.syneno.slideshow.customView.gifTimeLine.GifTimeLineView
import com.syneno.slideshow.customView.recyclical.DataSource
import com.syneno.slideshow.customView.recyclical.setup
import com.syneno.slideshow.customView.timeLine.ObservableHorizontalScrollView
import com.syneno.slideshow.enumm.TYPE_ITEM_UNLOCK
import com.syneno.slideshow.enumm.VIEW_SHOW
import com.syneno.slideshow.fragment.main.getCategoryFilter
import com.syneno.slideshow.fragment.music.MusicFragment
import com.syneno.slideshow.fragment.premium.PremiumFragmentManage
import com.syneno.slideshow.holder.TranHolder
import com.syneno.slideshow.imagetovideo.CustomPreviewView
import com.syneno.slideshow.imagetovideo.Transition
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.interfaces.TransitionInterface
import com.syneno.slideshow.interfaces.music.ServiceInterface
import com.syneno.slideshow.models.FilterModel
import com.syneno.slideshow.models.GifImage
import com.syneno.slideshow.models.GifTheme
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.models.ItemRewardModel
import com.syneno.slideshow.models.LocalSong
import com.syneno.slideshow.network.RetrofitInstance
import com.syneno.slideshow.network.model.Respone
import com.syneno.slideshow.utils.FunctionUtils
import com.syneno.slideshow.viewmodel.DialogViewModel
import com.syneno.slideshow.viewmodel.GifThemeViewModel
import com.syneno.slideshow.viewmodel.GifTransitionViewModel
import com.syneno.slideshow.viewmodel.MusicViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import kotlin.math.ceil

/**
 * The GIF editor: a preview of the photos in [listPath] with stickers and texts over it, each in a
 * time window set on the GIF timeline, plus themes, transitions, seconds per photo, effects, ratio
 * and music. Pro themes and transitions go through the premium screen, except the [gift] item, which
 * is unlocked and applied at once. Export renders like the slideshow editor.
 */
class GifFragment(
    private val listPath: ArrayList<String> = ArrayList(),
    private val gift: ItemRewardModel? = null
) : GifFragmentEx(), TransitionInterface,
    GifTimeLineView.GifTimeLineListener {
    private lateinit var themeViewModel: GifThemeViewModel
    private lateinit var transitionViewModel: GifTransitionViewModel
    private lateinit var musicViewModel: MusicViewModel
    private var myEditGifController: MyEditGifController? = null
    /**
     * A copy of the transition list, taken by initTran; Cancel writes it back index by index.
     */
    private var oldTransitions: List<GifTransition?> = emptyList()
    /**
     * Backs the effect recycler in openEffect and is filled from the server response.
     */
    private val dataSourceEffect = DataSource<FilterModel>()

    /** The pro item waiting for a purchase, applied by purchaseSuccess. */
    private var pendingPro: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_gif, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setCurrentScreen("Gif_View")
        isGifFragment = true
        admobInterPreLoad = AdmobInterPreLoad()
        dialogViewModel = DialogViewModel()
        // The provider is scoped to the activity, so these view models are shared with other
        // screens of the same activity and outlive this fragment.
        val provider = ViewModelProvider(requireActivity())
        themeViewModel = provider[GifThemeViewModel::class.java]
        transitionViewModel = provider[GifTransitionViewModel::class.java]
        musicViewModel = provider[MusicViewModel::class.java]
        val maker = VideoMaker(listPath)
        // mVideoMaker is the shared model that the panels, the player, the controllers and export
        // all act on.
        mVideoMaker = maker
        val preview = view.findViewById<CustomPreviewView>(R.id.mCustomPreviewView)
        val drawView = view.findViewById<CustomDrawView>(R.id.mCustomDrawView)
        drawView.setCustomPreviewView(preview)
        myVideoPlayer = MyVideoPlayerGif(preview, maker, drawView)
        val timeline = view.findViewById<GifTimeLineView>(R.id.gif_timeline_view)
        // The timeline length is in whole seconds, rounded up: a total of 4.5 s gives 5.
        timeline.setTime(ceil(maker.totalDuration).toInt())
        timeline.setGifTimeLineListener(this)
        // Selecting an overlay on the draw view highlights it on the timeline; selectGifImage does
        // the reverse.
        drawView.onSelect = { timeline.setCurrentGif(it.id) }
        myEditGifController = MyEditGifController(activity, context, view.findViewById(R.id.scroll_gif_timeline), timeline, myVideoPlayer, maker)
        // This must run before the next line, which dereferences myStickerController with !! and
        // would throw if it were still null.
        initStickerController()
        myTextController = MyTextController(view.findViewById(R.id.edt_gif_text), myStickerController!!)
        // Seconds per photo start from the first photo's duration, or 1 when there are no photos;
        // the copy is the value a timer Cancel restores.
        currentPositionTimeValue = maker.listImageModel.firstOrNull()?.duration ?: 1
        oldPositionTimeValue = currentPositionTimeValue
        initBottomRatio()
        initMenu(view)
        initButtons(view)
        myVideoPlayer?.startPreview()
        // The gift fills the unlock fields that canUse checks, so only this name and type pass as
        // free. Its theme is applied when it has one, otherwise its transition.
        gift?.let {
            isUnlockMate = true
            nameProItem = it.name
            currentItemUnlock = it.type
            it.gifTheme?.let(themeController::chooseTheme) ?: it.gifTransition?.let(this::onClickTransition)
        }
    }

    private fun initMenu(view: View) {
        view.findViewById<BottomNavigationView>(R.id.bottom_main_edit).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.gif_menu_theme -> showThemeLayout()
                R.id.gif_menu_transition -> {
                    openPanel(VIEW_SHOW.VIEW_TRANSITION, R.id.layout_trans)
                    changeToolbarToEdit()
                    // initTran snapshots the current transitions before any change so that Cancel
                    // can restore them.
                    initTran()
                }
                R.id.gif_menu_sticker -> {
                    openPanel(VIEW_SHOW.VIEW_STICKER, R.id.layout_sticker)
                    clickModeAddSticker()
                }
                R.id.gif_menu_text -> openPanel(VIEW_SHOW.VIEW_TEXT, R.id.layout_add_text)
                R.id.gif_menu_timer -> openTimer()
            }
            // Returning false leaves the tapped item unselected, so the same entry can be tapped
            // again and each tap only opens its panel.
            false
        }
    }

    private fun initButtons(view: View) {
        fun click(id: Int, action: () -> Unit) = view.findViewById<View>(id).setOnClickListener { action() }
        click(R.id.btn_gif_back) { onBackPressedSupport() }
        click(R.id.btn_gif_export) { export() }
        click(R.id.btn_gif_music) { clickMusicNew() }
        click(R.id.btn_gif_ratio) { openPanel(VIEW_SHOW.VIEW_RATIO, R.id.layout_ratio_2) }
        click(R.id.btn_gif_effect) { openEffect() }
        click(R.id.btn_gif_timeline) { openPanel(VIEW_SHOW.VIEW_EDIT_CLIP, R.id.layout_edit_clip) }
        click(R.id.btn_ratio_apply) { applyRatioVideo() }
        click(R.id.btn_ratio_cancel) { cancelRatioVideo() }
        click(R.id.btn_edit_done) {
            // The theme panel needs hideThemeLayout before the shared close.
            if (currentViewShow == VIEW_SHOW.VIEW_THEME) hideThemeLayout()
            closePanel()
        }
        click(R.id.btn_edit_cancel) {
            // Theme Cancel goes to cancelTheme. Every other panel writes the transition snapshot
            // back; with an empty snapshot nothing changes.
            if (currentViewShow == VIEW_SHOW.VIEW_THEME) cancelTheme()
            else oldTransitions.forEachIndexed { i, t -> mVideoMaker?.setTransition(i, t) }
            closePanel()
        }
        click(R.id.btn_timer_apply) {
            // Apply makes the current value the one that a later timer Cancel returns to.
            oldPositionTimeValue = currentPositionTimeValue
            closePanel()
        }
        click(R.id.btn_timer_cancel) {
            // Cancel re-applies the saved value, which rebuilds durations and the timeline just as
            // a seek would.
            setSecondsPerPhoto(oldPositionTimeValue)
            closePanel()
        }
        click(R.id.btn_sticker_done) { closeOverlayPanel(R.id.layout_sticker) }
        click(R.id.btn_text_done) {
            // The text panel stays open when addText returns false.
            if (myTextController?.addText() == true) closeOverlayPanel(R.id.layout_add_text)
        }
        click(R.id.btn_clip_done) { cancelEditClip() }
        click(R.id.btn_gif_delete) {
            // Removes the overlay selected on the draw view; with none selected nothing happens.
            view.findViewById<CustomDrawView>(R.id.mCustomDrawView).selectedId?.let { myStickerController?.removeOverlay(it) }
        }
        click(R.id.btn_gif_music_change) { pickMusic() }
        click(R.id.btn_gif_music_remove) {
            myVideoPlayer?.clearMusic()
            mVideoMaker?.removeMusic()
            // Export then renders without audio.
            isAudioVideo = false
            closePanel()
        }
        click(R.id.btn_gif_music_done) { closePanel() }
        view.findViewById<SeekBar>(R.id.seek_timer).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is zero-based: progress 0 means 1 second and 4 means 5. Only user drags
                // count, so the progress that openTimer sets does not re-apply the value.
                if (fromUser) setSecondsPerPhoto(progress + 1)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun openPanel(show: VIEW_SHOW, id: Int) {
        // currentViewShow decides what Back, Done and Cancel do later.
        currentViewShow = show
        view?.findViewById<View>(R.id.bottom_main_edit)?.gone()
        // animationShowFromBottom skips a null or already visible panel, so reopening a panel does
        // not replay the slide.
        animationShowFromBottom(view?.findViewById(id))
    }

    /** Hides the open panel and brings the main bar back. */
    private fun closePanel() {
        changeLayoutToMain()
        // These five layouts are hidden whatever currentViewShow was.
        listOf(R.id.layout_theme, R.id.layout_ratio_2, R.id.layout_sticker, R.id.layout_add_text, R.id.layout_edit_clip)
            .forEach { view?.findViewById<View>(it)?.gone() }
        changeLayoutToMainNew()
    }

    /** After a sticker or text is added, the timeline opens so its time window can be set. */
    private fun closeOverlayPanel(id: Int) {
        view?.findViewById<View>(id)?.gone()
        openPanel(VIEW_SHOW.VIEW_EDIT_CLIP, R.id.layout_edit_clip)
    }

    /**
     * Built on first access and stored in myThemeController; later reads return the stored one. It
     * needs a live view because of requireView. A theme tap goes through canUse, and the deferred
     * action calls chooseTheme on the stored controller.
     */
    private val themeController: MyThemeController
        get() = myThemeController ?: MyThemeController(
            requireContext(), requireView().findViewById(R.id.rcv_gif_theme), viewLifecycleOwner, themeViewModel,
            transitionViewModel, musicViewModel, dialogViewModel, mVideoMaker,
            { theme -> canUse(theme.isPro, theme.name, TYPE_ITEM_UNLOCK.THEME) { myThemeController?.chooseTheme(theme) } },
            this::onThemeApplied
        ).also { myThemeController = it }

    override fun showThemeLayout() {
        openPanel(VIEW_SHOW.VIEW_THEME, R.id.layout_theme)
        changeToolbarToEdit()
        themeController.showTheme()
    }

    private fun onThemeApplied(theme: GifTheme?) {
        // A theme that carries a local song replaces the music through addMusic before the preview
        // is redrawn.
        theme?.localSong?.let(::addMusic)
        view?.findViewById<CustomPreviewView>(R.id.mCustomPreviewView)?.rePreview()
    }

    override fun initTran() {
        // This is a copy, so later setTransition calls leave the snapshot unchanged.
        oldTransitions = ArrayList(mVideoMaker?.listTransitionModel ?: emptyList())
        // The controller is created once and reused each time the panel opens again.
        if (myTranController == null) {
            myTranController = MyTranController(transitionViewModel, requireView().findViewById(R.id.rcv_gif_transition), mVideoMaker)
        }
        myTranController?.clickTran(this)
    }

    override fun onClickTransition(transition: GifTransition) {
        // When the item is blocked, the stored action is this same call; once AppConst.isPREMIUM
        // is true it goes through.
        if (!canUse(transition.pro, transition.displayName, TYPE_ITEM_UNLOCK.TRANSITION) { onClickTransition(transition) }) return
        fetchTransition(requireContext(), transition) { mVideoMaker?.setTransition(-1, it) }
    }

    override fun onApplyAll() {}

    override fun onApplyTransition() {}

    /**
     * Free items, the gift item in use and premium users pass. Otherwise the premium screen opens
     * and [action] waits for a purchase.
     */
    private fun canUse(isPro: Boolean, name: String, type: TYPE_ITEM_UNLOCK, action: () -> Unit): Boolean {
        // For the gift, all three must match: a gift theme named X does not free a transition
        // named X.
        if (!isPro || AppConst.isPREMIUM || (isUnlockMate && name == nameProItem && type == currentItemUnlock)) return true
        // A newer blocked item replaces any earlier pending one.
        pendingPro = action
        myVideoPlayer?.pausePreview()
        // This fragment is handed to the premium screen; purchaseSuccess is where a purchase
        // resumes the pending item.
        start(PremiumFragmentManage.getPremiumFragment(true, this))
        return false
    }

    override fun purchaseSuccess() {
        // The pending item runs only if the user is premium now. It is cleared either way, so it
        // runs at most once.
        if (AppConst.isPREMIUM) pendingPro?.invoke()
        pendingPro = null
    }

    override fun initStickerController() {
        // Calling this again does nothing. It also waits for a view, since the controller needs
        // the draw, timeline and preview views.
        if (myStickerController != null) return
        val view = view ?: return
        myStickerController = MyStickerController(
            view.findViewById(R.id.mCustomDrawView), view.findViewById(R.id.gif_timeline_view),
            view.findViewById(R.id.mCustomPreviewView), mVideoMaker
        )
    }

    private fun openTimer() {
        openPanel(VIEW_SHOW.VIEW_TIMER, R.id.layout_seekbar_timer)
        // The change-timer layout slides in together with the seekbar panel.
        animationShowFromBottom(view?.findViewById(R.id.layout_change_timer))
        // The seekbar is zero-based, so it sits one below the seconds value.
        view?.findViewById<SeekBar>(R.id.seek_timer)?.progress = currentPositionTimeValue - 1
        view?.findViewById<TextView>(R.id.txt_timer)?.text = getString(R.string.gif_seconds, currentPositionTimeValue)
    }

    /** Every photo is shown [seconds] long; overlays are pulled back inside the new length. */
    private fun setSecondsPerPhoto(seconds: Int) {
        val maker = mVideoMaker ?: return
        currentPositionTimeValue = seconds
        // The order matters: the maker recomputes the durations first, then the player and the
        // timeline read the new total.
        maker.updateTimeAllImage(seconds)
        myVideoPlayer?.updateTimeVideo()
        view?.findViewById<GifTimeLineView>(R.id.gif_timeline_view)?.apply {
            // A new total of 7.5 s, for example, gives an 8-second timeline and
            // updateTimeGif(7500) in milliseconds.
            setTime(ceil(maker.totalDuration).toInt())
            updateTimeGif((maker.totalDuration * 1000).toInt())
        }
        view?.findViewById<TextView>(R.id.txt_timer)?.text = getString(R.string.gif_seconds, seconds)
    }

    /** Effects are the server's filters (first filter category); a tap downloads and applies one. */
    private fun openEffect() {
        openPanel(VIEW_SHOW.VIEW_EFFECT, R.id.recycle_effect_video)
        val recycler = view?.findViewById<RecyclerView>(R.id.recycle_effect_video) ?: return
        // The adapter is set only once; later opens just show the panel and do not fetch again.
        if (recycler.adapter != null) return
        recycler.setup {
            withLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
            withDataSource(dataSourceEffect)
            withItem<FilterModel, TranHolder>(R.layout.item_trans) {
                onBind(::TranHolder) { _, item ->
                    Glide.with(itemView).load(item.preview).into(img_trans)
                    // Filters show no none, pro or progress marks; the download icon shows only
                    // while the file is not on disk.
                    img_none.visibility = View.GONE
                    txt_trans.text = item.displayName
                    imgpro.visibility = View.GONE
                    imgdownload.visibility = if (item.localFile) View.GONE else View.VISIBLE
                    viewdownload.visibility = View.GONE
                }
                onClick { applyEffect(item) }
            }
        }
        getCategoryFilter { list ->
            val category = list?.firstOrNull() ?: return@getCategoryFilter
            RetrofitInstance.getRetrofitVer2().create(ServiceInterface::class.java).getItem(category.id)
                .enqueue(object : Callback<Respone> {
                    override fun onResponse(call: Call<Respone>, response: Response<Respone>) {
                        dataSourceEffect.set(response.body()?.data?.data.orEmpty().map {
                            FilterModel(it.id.toString(), it.name, category.id, 0, false, false, Transition.IMAGE).apply {
                                preview = "https://" + it.icon
                                image = "https://" + FunctionUtils.getValueFromCustomField("download_file", it.custom_fields)
                                // A filter already saved as FOLDER_FILTER + id + ".acv" is marked
                                // local, so tapping it skips the download.
                                val file = File(AppConst.FOLDER_FILTER + it.id + ".acv")
                                if (file.exists()) {
                                    path = file.path
                                    localFile = true
                                }
                            }
                        })
                    }

                    // Request failures are ignored, and the list keeps what it had.
                    override fun onFailure(call: Call<Respone>, t: Throwable) {}
                })
        }
    }

    private fun applyEffect(filter: FilterModel) {
        // Sets the filter, redraws the preview and closes the panel; both the cached path and the
        // download path use it.
        val done = {
            mVideoMaker?.setFilter(filter)
            view?.findViewById<CustomPreviewView>(R.id.mCustomPreviewView)?.rePreview()
            closePanel()
        }
        if (filter.localFile) return done()
        // Downloads to the same file name that openEffect checks, so later sessions find the
        // filter cached.
        AndroidNetworking.download(filter.image, AppConst.FOLDER_FILTER, filter.id + ".acv").build()
            .setDownloadProgressListener { _, _ -> }
            .startDownload(object : DownloadListener {
                override fun onDownloadComplete() {
                    filter.path = AppConst.FOLDER_FILTER + filter.id + ".acv"
                    filter.localFile = true
                    done()
                }

                // On a download error nothing is applied and the panel stays open.
                override fun onError(anError: ANError?) {}
            })
    }

    override fun clickMusicNew() {
        // With no song yet the picker opens directly; otherwise the music panel offers change,
        // remove and done.
        if (myVideoPlayer?.mCurrentSongPath == null) return pickMusic()
        openPanel(VIEW_SHOW.VIEW_EDIT_MUSIC, R.id.layout_add_music)
    }

    private fun pickMusic() {
        // The preview pauses while the picker covers this screen.
        myVideoPlayer?.pausePreview()
        musicFragment = MusicFragment(this)
        start(musicFragment!!)
    }

    /** Uses the song, cut to the video when longer, looped when shorter. */
    fun addMusic(song: LocalSong) {
        val maker = mVideoMaker ?: return
        // A null or blank song path changes nothing.
        val path = song.songData?.takeIf { it.isNotBlank() } ?: return
        // A 30 s song on a 12.5 s video is longer, so it plays 12 s (toInt truncates) without
        // looping; an 8 s song plays its full 8 s and loops.
        val longer = song.duration > maker.totalDuration
        val seconds = if (longer) maker.totalDuration.toInt() else song.duration
        myVideoPlayer?.setLoopMusic(!longer)
        // The old music is cleared before the new track is set on the player.
        myVideoPlayer?.clearMusic()
        myVideoPlayer?.setMusic(path, 0, seconds)
        maker.setMusicNew(song, 0, seconds)
        maker.addAudio(path)
        // mAudioDuration keeps the full song length, not the clipped one.
        mAudioDuration = song.duration
        // Export now renders with audio.
        isAudioVideo = true
        view?.findViewById<TextView>(R.id.txt_gif_music)?.text = song.songTitle
    }

    private fun export() {
        val maker = mVideoMaker ?: return
        // The preview pauses before rendering; startRender takes isAudioVideo as hasAudio.
        myVideoPlayer?.pausePreview()
        startRender(maker, isAudioVideo)
    }

    override fun scroll(startDraw: Float, endDraw: Float) {
        // Redraws the overlays while the timeline scrolls.
        view?.findViewById<View>(R.id.mCustomDrawView)?.invalidate()
    }

    override fun enableScroll(isEnable: Boolean) {
        // Lets the timeline switch its scroll view's scrolling on or off.
        view?.findViewById<ObservableHorizontalScrollView>(R.id.scroll_gif_timeline)?.setScrollingEnabled(isEnable)
    }

    override fun selectGifImage(gifImage: GifImage) {
        view?.findViewById<CustomDrawView>(R.id.mCustomDrawView)?.select(gifImage.id)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The preview pauses while the fragment is hidden and restarts when it is shown again.
        if (hidden) myVideoPlayer?.pausePreview() else myVideoPlayer?.startPreview()
    }

    override fun onBackPressedSupport(): Boolean {
        // On the main bar, Back asks before leaving through showPopupExit. Inside a panel it
        // closes the panel, undoing a theme choice first, but unlike Cancel it does not restore
        // transitions.
        if (currentViewShow == VIEW_SHOW.VIEW_MAIN) {
            showPopupExit()
        } else {
            if (currentViewShow == VIEW_SHOW.VIEW_THEME) cancelTheme()
            closePanel()
        }
        // Back is always consumed here.
        return true
    }

    override fun onDestroyView() {
        // Stops playback and drops the music before the view is torn down.
        myVideoPlayer?.pausePreview()
        myVideoPlayer?.clearMusic()
        super.onDestroyView()
    }
}

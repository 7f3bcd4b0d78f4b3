/*
 * Builds the slideshow editor around one VideoMaker. onViewCreated creates the maker from listPath
 * and stores it in mVideoMaker, shared with MainFragmentEx. It then builds the preview player and
 * the main transition controller, wires the menu and buttons, starts the preview, and posts any
 * start-up route. viewShow records which panel is open: showAdjustTime and useMusic change it,
 * closePanel resets it, and back presses branch on it. The clip-timeline controllers are created
 * on the first showAdjustTime only. Music comes back from MusicFragment through useMusic, and
 * export pauses the preview before handing the maker to startRender.
 */
package com.syneno.slideshow.fragment.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.components.MyEditClipController
import com.syneno.slideshow.components.MyListImageController
import com.syneno.slideshow.components.MyThemeNewController
import com.syneno.slideshow.components.MyTranController
import com.syneno.slideshow.components.MyVideoPlayer
import com.syneno.slideshow.components.fetchTheme
import com.syneno.slideshow.components.localSong
import com.syneno.slideshow.customView.recyclical.DataSource
import com.syneno.slideshow.customView.recyclical.setup
import com.syneno.slideshow.customView.timeLine.TestView
import com.syneno.slideshow.enumm.VIDEO_RATIO
import com.syneno.slideshow.enumm.VIEW_SHOW
import com.syneno.slideshow.fragment.music.MusicFragment
import com.syneno.slideshow.fragment.premium.PremiumFragmentManage
import com.syneno.slideshow.imagetovideo.CustomPreviewView
import com.syneno.slideshow.imagetovideo.Transition
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.models.DataCategory
import com.syneno.slideshow.models.DrafVideoModel
import com.syneno.slideshow.models.FilterModel
import com.syneno.slideshow.models.GifTheme
import com.syneno.slideshow.models.LocalSong
import com.syneno.slideshow.viewmodel.DialogViewModel
import com.syneno.slideshow.viewmodel.GifThemeViewModel
import com.syneno.slideshow.viewmodel.GifTransitionViewModel
import com.syneno.slideshow.viewmodel.MusicViewModel

/**
 * The slideshow editor: a preview of the photos in [listPath] over a bottom menu whose buttons
 * open the theme, transition, music, filter, watermark, ratio, time and image-order panels.
 * Export hands the maker to MainActivity and starts the render.
 */
class MainFragment(private val listPath: ArrayList<String> = ArrayList()) : MainFragmentEx(),
    MyEditClipController.MyEditClipInterface {
    val dataSourceFilter = DataSource<FilterModel>()
    /**
     * oldFilter starts as the very same instance as this "none" filter.
     */
    var currentFilter = FilterModel("none", "none", "classic", R.color.trans, true, false, Transition.NONE)
    var oldFilter = currentFilter
    var listCategory: List<DataCategory> = emptyList()
    val mapListFilter = HashMap<String, ArrayList<FilterModel>>()
    var currentCategoryFilterId = ""
    var myThemeNewController: MyThemeNewController? = null
    var myTranController: MyTranController? = null
    var myListImageController: MyListImageController? = null
    var musicFragment: MusicFragment? = null
    lateinit var musicViewModel: MusicViewModel
    lateinit var transitionViewModel: GifTransitionViewModel
    lateinit var gifThemeViewModel: GifThemeViewModel
    /**
     * Passed to fetchTheme in chooseThemeNew.
     */
    val dialogViewModel = DialogViewModel()
    var drafVideoModel: DrafVideoModel? = null
    /**
     * Reading this throws a NullPointerException while mVideoMaker is null, that is, before
     * onViewCreated has assigned it.
     */
    val listImage get() = mVideoMaker!!.listImageModel

    /** An AppConst.event-like route to open at once. */
    var openOnStart: String? = null
    /**
     * VIEW_MAIN means only the bottom menu shows. onBackPressedSupport returns false only in that
     * state, which lets the back button pop the screen.
     */
    private var viewShow = VIEW_SHOW.VIEW_MAIN
    /**
     * This and clipTranController are created together on the first showAdjustTime and reused
     * afterwards. Until then the buttons that call them through ?. do nothing.
     */
    private var myEditClipController: MyEditClipController? = null
    private var clipTranController: MyTranController? = null
    /**
     * The slide index last reported by onClickAdjustTime. It is -1 until the timeline has reported
     * one, and setClipTime passes it on unchanged.
     */
    private var editTimePosition = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setCurrentScreen("Slideshow_View")
        // The provider is scoped to the activity, so these are the same instances other fragments
        // of the activity get; MusicFragment, for example, uses the same MusicViewModel.
        val provider = ViewModelProvider(requireActivity())
        musicViewModel = provider[MusicViewModel::class.java]
        transitionViewModel = provider[GifTransitionViewModel::class.java]
        gifThemeViewModel = provider[GifThemeViewModel::class.java]
        // A new maker is built from listPath each time the view is created. The player and every
        // controller below receive this same instance.
        val maker = VideoMaker(listPath)
        mVideoMaker = maker
        myVideoPlayer = MyVideoPlayer(view.findViewById(R.id.mCustomPreviewView), maker)
        myTranController = MyTranController(transitionViewModel, view.findViewById(R.id.rcv_transition), maker) {
            openPremium("IAP_Transition")
        }
        initMenu(view)
        initClickEvent()
        initButtons(view)
        myVideoPlayer?.startPreview()
        // openOnStart takes precedence over the global event. For example, with openOnStart null
        // and AppConst.event "Slideshow_Music", the music panel opens.
        val route = openOnStart ?: AppConst.event
        // Posted so the handlers run after onViewCreated has returned, once the menu, buttons and
        // preview are set up.
        view.post {
            when (route) {
                "Slideshow_Filter" -> clickFilter()
                "Slideshow_Themes" -> clickThemeNew()
                "Slideshow_Watermark" -> clickWatermark()
                "Slideshow_Music" -> clickMusicNew()
                "Slideshow_Transition" -> clickTransitionNew()
                else -> return@post
            }
            // The global event is cleared only when it supplied the route, so the same route is
            // not replayed by the next editor. An openOnStart value that differs from the event
            // leaves the event as it is.
            if (route == AppConst.event) AppConst.event = ""
        }
    }

    private class MenuHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The root of item_main_edit must be a TextView, or this cast throws.
         */
        val text = view as TextView
    }

    private fun initMenu(view: View) {
        // Each pair links a label to its action. The list order is both the display order and the
        // index onClick uses; both stay in step because source is built from this same list.
        val menu = listOf(
            R.string.editor_theme to this::clickThemeNew, R.string.editor_transition to this::clickTransitionNew,
            R.string.editor_music to this::clickMusicNew, R.string.editor_filter to this::clickFilter,
            R.string.editor_watermark to this::clickWatermark, R.string.editor_ratio to this::clickRatio,
            R.string.editor_time to this::clickAdjustTime, R.string.editor_images to this::clickChangeImage
        )
        val source = DataSource<Int>()
        view.findViewById<RecyclerView>(R.id.recycle_main_edit).setup {
            withLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
            withDataSource(source)
            withItem<Int, MenuHolder>(R.layout.item_main_edit) {
                onBind(::MenuHolder) { _, item -> text.setText(item) }
                // index is the tapped position. For example, the fourth item (index 3) runs
                // clickFilter.
                onClick { index -> menu[index].second() }
            }
        }
        source.set(menu.map { it.first })
    }

    private fun initButtons(view: View) {
        val preview = view.findViewById<CustomPreviewView>(R.id.mCustomPreviewView)
        // Every id passed here must exist in fragment_main. A missing view makes findViewById
        // return null, and the listener call then throws.
        fun click(id: Int, action: () -> Unit) = view.findViewById<View>(id).setOnClickListener { action() }
        // With a panel open, onBackPressedSupport closes it and returns true. Only in VIEW_MAIN
        // does it return false, and then the screen pops.
        click(R.id.btn_main_back) { if (!onBackPressedSupport()) pop() }
        click(R.id.btn_export) { export() }
        click(R.id.btn_done_theme) { closePanel(R.id.layout_theme_new) }
        click(R.id.btn_done_transition) { closePanel(R.id.layout_transition_new) }
        click(R.id.btn_done_music) { closePanel(R.id.layout_cut_music_new) }
        click(R.id.btn_cancel_filter) { clickCancelFilter() }
        click(R.id.btn_done_filter) { clickDoneFilter() }
        click(R.id.btn_done_watermark) { closePanel(R.id.layout_watermark) }
        click(R.id.btn_remove_watermark) {
            // Without premium the watermark stays on and the premium screen opens with the
            // IAP_Watermark tag.
            if (AppConst.isPREMIUM) {
                mVideoMaker?.watermark = false
                preview.rePreview()
            } else {
                openPremium("IAP_Watermark")
            }
        }
        // Each ratio button sets the maker's ratio and re-previews right away. The panel stays
        // open until btn_done_ratio is pressed.
        mapOf(
            R.id.btn_ratio_1_1 to VIDEO_RATIO.MOT_MOT, R.id.btn_ratio_16_9 to VIDEO_RATIO.MUOI_SAU_CHIN,
            R.id.btn_ratio_9_16 to VIDEO_RATIO.CHIN_MUOI_SAU, R.id.btn_ratio_4_3 to VIDEO_RATIO.BON_BA,
            R.id.btn_ratio_3_4 to VIDEO_RATIO.BA_BON
        ).forEach { (id, ratio) ->
            click(id) {
                mVideoMaker?.ratio = ratio
                preview.rePreview()
            }
        }
        click(R.id.btn_done_ratio) { closePanel(R.id.layout_ratio_2) }
        click(R.id.btn_done_list_image) {
            closePanel(R.id.layout_position_image)
            // Re-previews so changes made in the image panel show in the preview.
            preview.rePreview()
        }
        click(R.id.btn_adjust_time) { myEditClipController?.clickAdjustTime() }
        click(R.id.btn_done_edit_clip) { closePanel(R.id.layout_edit_clip) }
        click(R.id.btn_apply_all_tran) { clipTranController?.applyAll() }
        click(R.id.btn_apply_tran) {
            clipTranController?.applyOne()
            // After applying to the selected gap, the timeline receives the image list and
            // transitions again so it reflects the new transition.
            view.findViewById<TestView>(R.id.timeline_view).setListImage(listImage, mVideoMaker?.listTransitionModel)
        }
        val times = view.findViewById<LinearLayout>(R.id.layout_adjust_time)
        // Adds five buttons labelled 1s to 5s. Tapping "3s", for example, calls setClipTime(3).
        for (seconds in 1..5) {
            times.addView(TextView(context, null, 0, R.style.EditorButton).apply {
                text = "${seconds}s"
                setOnClickListener { setClipTime(seconds) }
            })
        }
    }

    /**
     * If cb_apply_all is checked, the controller first changes every clip's time around
     * editTimePosition. The timeline then sets that slide's duration and the time picker hides.
     * Without a view, the method does nothing.
     */
    private fun setClipTime(seconds: Int) {
        val view = view ?: return
        if (view.findViewById<CheckBox>(R.id.cb_apply_all).isChecked) {
            myEditClipController?.changeTimeAllVideo(seconds, editTimePosition)
        }
        view.findViewById<TestView>(R.id.timeline_view).setImageDuration(editTimePosition, seconds)
        view.findViewById<View>(R.id.layout_adjust_time).gone()
    }

    /**
     * Reached through myEditClipInterface, which showAdjustTime registers. It remembers the slide,
     * then shows the picker whose buttons read that slide.
     */
    override fun onClickAdjustTime(pos: Int) {
        editTimePosition = pos
        view?.findViewById<View>(R.id.layout_adjust_time)?.visibility = View.VISIBLE
    }

    fun setCurrentViewShow(viewShow: VIEW_SHOW) {
        this.viewShow = viewShow
    }

    fun changeLayoutToMainNew() {
        viewShow = VIEW_SHOW.VIEW_MAIN
        // The menu comes back with the show-from-bottom animation, and viewShow is VIEW_MAIN
        // before it starts.
        animationShowFromBottom(view?.findViewById(R.id.recycle_main_edit))
    }

    private fun closePanel(id: Int) {
        // The state is reset and the menu animates back before the panel is hidden.
        changeLayoutToMainNew()
        view?.findViewById<View>(id)?.gone()
    }

    /** Opens the clip timeline, where each slide's time and each transition can be changed. */
    fun showAdjustTime() {
        val view = view ?: return
        // The panel is shown on every call, but the controllers below are built only on the first
        // call.
        viewShow = VIEW_SHOW.VIEW_EDIT_CLIP
        view.findViewById<View>(R.id.recycle_main_edit).gone()
        animationShowFromBottom(view.findViewById(R.id.layout_edit_clip))
        if (myEditClipController != null) return
        val timeline = view.findViewById<TestView>(R.id.timeline_view)
        clipTranController = MyTranController(
            transitionViewModel, view.findViewById(R.id.rcv_clip_transition), mVideoMaker, { timeline.selectedGap }
        ) { openPremium("IAP_Transition") }
        myEditClipController = MyEditClipController(
            activity, context, view.findViewById(R.id.scroll_timeline), timeline, myVideoPlayer, mVideoMaker,
            view.findViewById(R.id.layout_edit_time), view.findViewById(R.id.layout_clip_transition),
            VIEW_SHOW.VIEW_EDIT_CLIP, clipTranController, view.findViewById(R.id.imgBackTransition)
        ).also { it.myEditClipInterface = this }
    }

    fun clickAddMusic() {
        // The preview is paused before the picker is pushed. The picker gets this fragment as its
        // target so that "use" calls back into useMusic.
        myVideoPlayer?.pausePreview()
        musicFragment = MusicFragment(this)
        start(musicFragment!!)
    }

    /** "Use" on the music screen: the song is added and the editor is left as the Music button leaves it with a song. */
    fun useMusic(song: LocalSong) {
        addMusic(song)
        // The state becomes VIEW_ADD_MUSIC, so a back press closes the panels instead of popping
        // the screen.
        setCurrentViewShow(VIEW_SHOW.VIEW_ADD_MUSIC)
        view?.findViewById<View>(R.id.recycle_main_edit)?.gone()
    }

    fun removeMusic() {
        myVideoPlayer?.clearMusic()
        mVideoMaker?.removeMusic()
        // hasAudio becomes false, so a later export renders without audio. The music panel then
        // closes and the menu returns.
        setAudioVideo(false)
        closePanel(R.id.layout_cut_music_new)
    }

    private fun openPremium(from: String) {
        // The source tag is stored in AppConst.typeEvent before the premium screen opens.
        AppConst.typeEvent = from
        start(PremiumFragmentManage.getPremiumFragment())
    }

    /** Applies [theme], once its files are on disk, with its transition and song; a pro theme asks for premium first. */
    fun chooseThemeNew(theme: GifTheme) {
        // For a pro theme without premium, nothing is fetched and the theme stays as it is.
        if (theme.isPro && !AppConst.isPREMIUM) return openPremium("IAP_Theme")
        fetchTheme(requireContext(), dialogViewModel, theme) { gif ->
            val maker = mVideoMaker ?: return@fetchTheme
            // The "none" theme clears the theme to null; any other id becomes the maker's theme.
            maker.theme = gif.takeIf { it.id != "none" }
            gif.gifTransition?.let { maker.setTransition(-1, it) }
            // The theme's transition and song are applied only when the theme has them.
            gif.localSong?.let(::actionAddMusic)
            view?.findViewById<CustomPreviewView>(R.id.mCustomPreviewView)?.rePreview()
        }
    }

    private fun export() {
        // Without a maker, export does nothing. Otherwise the preview is paused and hasAudio
        // decides whether audio goes into the render.
        val maker = mVideoMaker ?: return
        myVideoPlayer?.pausePreview()
        startRender(maker, hasAudio)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The preview plays only while this fragment is visible; it resumes when the fragment is
        // shown again.
        if (hidden) myVideoPlayer?.pausePreview() else myVideoPlayer?.startPreview()
    }

    override fun onBackPressedSupport(): Boolean {
        when (viewShow) {
            VIEW_SHOW.VIEW_MAIN -> return false
            VIEW_SHOW.VIEW_FILTER -> clickCancelFilter()
            else -> PANELS.forEach(this::closePanel)
        }
        return true
    }

    override fun onDestroyView() {
        // Playback stops and the music is cleared before the view it draws into is destroyed.
        myVideoPlayer?.pausePreview()
        myVideoPlayer?.clearMusic()
        super.onDestroyView()
    }

    private companion object {
        /**
         * The back press closes exactly these panels, so a new panel has to be added here for back
         * to close it.
         */
        val PANELS = listOf(
            R.id.layout_theme_new, R.id.layout_transition_new, R.id.layout_cut_music_new, R.id.layout_watermark,
            R.id.layout_ratio_2, R.id.layout_position_image, R.id.layout_edit_clip
        )
    }
}

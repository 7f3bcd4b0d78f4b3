/*
 * Extension functions on MainFragment that react to taps on the editor's tool buttons. Most of
 * them log analytics events, record the current screen, set the VIEW_SHOW state, slide a panel up
 * from the bottom and hide the main edit list. The theme and image-list controllers are created on
 * the first tap and kept in fragment fields, so later taps reuse them. initClickEvent wires the
 * change and remove buttons inside the music panel.
 */
package com.syneno.slideshow.fragment.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.syneno.slideshow.R
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.components.MyListImageController
import com.syneno.slideshow.components.MyThemeNewController
import com.syneno.slideshow.customView.TabIndicator
import com.syneno.slideshow.enumm.VIEW_SHOW
import com.syneno.slideshow.fragment.music.MusicFragment
import com.syneno.slideshow.utils.setPreventDoubleClickScaleView
import me.yokeyword.fragmentation.ISupportFragment

fun MainFragment.clickThemeNew() {

    vlogger("SS_Themes_Clicked")
    vlogger("Themes_Show")
    setCurrentScreen("Themes_View")

    setCurrentViewShow(VIEW_SHOW.VIEW_THEME)

    animationShowFromBottom(view?.findViewById(R.id.layout_theme_new))
    view?.findViewById<RecyclerView>(R.id.recycle_main_edit)?.gone()

    // The controller is built only on the first tap and kept in the fragment. The view lookups use
    // !!, so this needs the fragment's view attached with all three ids present.
    if (myThemeNewController == null) {
        myThemeNewController = MyThemeNewController(
            lifecycle,
            this::chooseThemeNew,
            musicViewModel,
            transitionViewModel,
            dialogViewModel,
            drafVideoModel?.gifTheme,
            gifThemeViewModel,
            viewLifecycleOwner,
            context,
            view?.findViewById<RecyclerView>(R.id.mRecyclerTheme)!!,
            view?.findViewById<TabIndicator>(R.id.tab_layout_theme)!!,
            myVideoPlayer,
            view?.findViewById<View>(R.id.view_empty_theme)!!,
            activity
        )
    }
    myThemeNewController?.clickTheme()
}

fun MainFragment.clickTransitionNew() {
    vlogger("SS_Transitions_Clicked")

    vlogger("SS_Transition_Show")

    vlogger("Transition_Show")
    setCurrentScreen("Transition_View")

    setCurrentViewShow(VIEW_SHOW.VIEW_TRANSITION)
    animationShowFromBottom(view?.findViewById(R.id.layout_transition_new))
    view?.findViewById<RecyclerView>(R.id.recycle_main_edit)?.gone()
    // No controller is created here, so when myTranController is null the panel opens but
    // clickTran is skipped.
    myTranController?.clickTran()
}

fun MainFragment.clickMusicNew() {
    setCurrentScreen("Music_View")
    vlogger("SS_Music_Clicked")

    // With no current song path, the preview is paused and MusicFragment is pushed through
    // Fragmentation's start. With a song already set, the cut-music panel for that song is shown
    // instead.
    if (myVideoPlayer?.mCurrentSongPath == null) {
        myVideoPlayer?.pausePreview()
        musicFragment = MusicFragment(this)
        start(musicFragment as ISupportFragment)
    } else {
        setCurrentViewShow(VIEW_SHOW.VIEW_ADD_MUSIC)
        animationShowFromBottom(view?.findViewById(R.id.layout_cut_music_new))
        view?.findViewById<RecyclerView>(R.id.recycle_main_edit)?.gone()
    }
}

fun MainFragment.clickFilter() {
    vlogger("SS_Filter_Tap")
    vlogger("SS_Filter_Show")
    setCurrentScreen("Filter_View")
    // initFilter runs on every tap, before the filter panel becomes visible.
    initFilter()
    setCurrentViewShow(VIEW_SHOW.VIEW_FILTER)
    animationShowFromBottom(
        view?.findViewById(R.id.layout_filter),
    )
    view?.findViewById<View>(R.id.recycle_main_edit)!!.gone()
}

fun MainFragment.clickWatermark() {
    vlogger("SS_Watermark_Tap2")
    vlogger("SS_Watermark_Show")
    setCurrentScreen("Watermark_View")
    setCurrentViewShow(VIEW_SHOW.VIEW_WATERMARK)
    animationShowFromBottom(
        view?.findViewById(R.id.layout_watermark),
    )
    view?.findViewById<View>(R.id.recycle_main_edit)!!.gone()
}

fun MainFragment.clickRatio() {
    setCurrentScreen("Ratio_View")
    vlogger("SS_Ratio_Clicked")

    vlogger("SS_Ratio_Show")
    setCurrentViewShow(VIEW_SHOW.VIEW_RATIO)
    animationShowFromBottom(
        view?.findViewById(R.id.layout_ratio_2)
    )
    view?.findViewById<View>(R.id.recycle_main_edit)!!.gone()
}

fun MainFragment.clickAdjustTime() {
    setCurrentScreen("Time_View")
    vlogger("AT_Adjusttime_Clicked")

    // Showing the panel is left to showAdjustTime, so this function neither sets the view state
    // nor hides the edit list.
    showAdjustTime()
}

fun MainFragment.clickChangeImage() {
    setCurrentScreen("Position_View")
    vlogger("AT_Postion_Clicked")
    vlogger("SS_Position_Show")
    setCurrentViewShow(VIEW_SHOW.VIEW_LIST_IMAGE)
    animationShowFromBottom(
        view?.findViewById(R.id.layout_position_image)
    )
    view?.findViewById<RecyclerView>(R.id.recycle_main_edit)?.gone()

    // The controller is created once, but setListImage runs on every tap, so the panel always
    // shows the current listImage.
    if (myListImageController == null) {
        myListImageController =
            MyListImageController(context, view?.findViewById<RecyclerView>(R.id.recycle_list_image))
    }
    myListImageController?.setListImage(listImage)
}

fun MainFragment.initClickEvent() {
    // The listener returns false, so it consumes no touches and the view's own touch handling
    // still runs.
    view?.findViewById<View>(R.id.layout_cut_music_new)!!
        .setOnTouchListener { _, _ -> false }
    // Change logs its event and opens music selection through clickAddMusic, while remove logs and
    // calls removeMusic.
    view?.findViewById<View>(R.id.viewChangeMusic)!!.setPreventDoubleClickScaleView {
        vlogger("SS_Music_Change_Tap")
        clickAddMusic()
    }
    view?.findViewById<View>(R.id.viewRemoveMusic)!!.setPreventDoubleClickScaleView {
        vlogger("SS_Music_Remove_Tap")
        removeMusic()
    }
}

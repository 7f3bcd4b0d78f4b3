/*
 * Drives a slideshow or GIF editing screen: it switches the visible edit panel, changes the
 * preview's aspect ratio, loads sticker categories and runs the exit flow. currentViewShow records
 * which panel is open. Panels open with animationShowFromBottom and close through
 * changeLayoutToMainNew or hideAllEditLayout, which reads currentViewShow to choose the views to
 * hide. A ratio change goes to myVideoPlayer right away, and oldRatio keeps the last applied value
 * so a cancel can restore it. Stickers come from two asset folders, with one StickerFragment per
 * category in a ViewPager whose picks return through onPickSticker. Leaving in GIF mode passes
 * through a confirm dialog and an interstitial ad flow that ends in pop().
 */
package com.syneno.slideshow.fragment.gif

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.adconfigonline.admob.ads.AdmobInterPreLoad
import com.adconfigonline.admob.ads.AdmobInterstitialTest
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.common.show
import com.syneno.slideshow.components.MyStickerController
import com.syneno.slideshow.components.MyTextController
import com.syneno.slideshow.components.MyThemeController
import com.syneno.slideshow.components.MyTranController
import com.syneno.slideshow.components.MyVideoPlayerGif
import com.syneno.slideshow.customView.CustomDrawView
import com.syneno.slideshow.customView.NewVideoTabIconIndicator
import com.syneno.slideshow.enumm.TYPE_ITEM_UNLOCK
import com.syneno.slideshow.enumm.VIDEO_RATIO
import com.syneno.slideshow.enumm.VIEW_SHOW
import com.syneno.slideshow.fragment.BaseFragment
import com.syneno.slideshow.fragment.music.MusicFragment
import com.syneno.slideshow.fragment.premium.PremiumFragment
import com.syneno.slideshow.fragment.sticker.StickerFragment
import com.syneno.slideshow.imagetovideo.CustomPreviewView
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.interfaces.StickerListener
import com.syneno.slideshow.java.MyDialog
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.CategoryModel
import com.syneno.slideshow.models.DrafVideoModel
import com.syneno.slideshow.models.Sticker
import com.syneno.slideshow.viewmodel.DialogViewModel

/**
 * Subclasses fill in the controllers, the player and the empty open hooks, while this class only
 * moves view state between them.
 */
open class GifFragmentEx : BaseFragment(), StickerListener, PremiumFragment.PremiumInterface {
    /**
     * Used by showAdsBack; nothing in this class assigns it.
     */
    protected var admobInterPreLoad: AdmobInterPreLoad? = null
    var currentPositionEditTime: Int = 0
    lateinit var dialogViewModel: DialogViewModel
    var drafVideoModel: DrafVideoModel? = null
    var isAudioVideo: Boolean = false
    var isGifFragment: Boolean = false
    /**
     * Set on the first clickModeAddSticker call so the asset categories and pager fragments are
     * built only once and listCategorySticker never gets duplicate entries.
     */
    private var isInitListSticker = false
    var isUnlockMate: Boolean = false
    var mTotalFrames: Int = 0
    var mVideoMaker: VideoMaker? = null
    var musicFragment: MusicFragment? = null
    var myStickerController: MyStickerController? = null
    var myTextController: MyTextController? = null
    var myThemeController: MyThemeController? = null
    var myTranController: MyTranController? = null
    var myVideoPlayer: MyVideoPlayerGif? = null
    var listCategorySticker = ArrayList<CategoryModel>()
    var mVolume: Float = 1.0f
    var mAudioDuration = 10
    /**
     * Must be set whenever a panel opens, because hideAllEditLayout decides what to hide from this
     * value alone.
     */
    var currentViewShow = VIEW_SHOW.VIEW_MAIN
    var nameProItem = ""
    var nameCategoryProItem = ""
    var currentItemUnlock = TYPE_ITEM_UNLOCK.THEME
    /**
     * Compared in changeVideoRatio, so picking the ratio that is already active makes no call to
     * the player.
     */
    var currentVideoRatio = VIDEO_RATIO.MOT_MOT

    var currentPositionTimeValue = 1
    var oldPositionTimeValue = 1
    /**
     * The last ratio confirmed by applyRatioVideo; cancelRatioVideo reverts to it.
     */
    private var oldRatio = VIDEO_RATIO.MOT_MOT

    private fun clickThemeNew() {
        currentViewShow = VIEW_SHOW.VIEW_THEME
        animationShowFromBottom(view?.findViewById(R.id.layout_theme_new))
        view?.findViewById<BottomNavigationView>(R.id.bottom_main_edit)?.gone()
    }

    private fun clickRatio() {
        currentViewShow = VIEW_SHOW.VIEW_RATIO
        animationShowFromBottom(view?.findViewById(R.id.layout_ratio_2))
        view!!.findViewById<View>(R.id.recycle_main_edit).gone()
    }

    fun initBottomRatio() {
        // The selection is set before the listener is attached, so it triggers no changeVideoRatio
        // call and matches the MOT_MOT starting value of currentVideoRatio.
        view!!.findViewById<BottomNavigationView>(R.id.bottom_ration).selectedItemId = R.id.btn_ratio_1_1
        view!!.findViewById<BottomNavigationView>(R.id.bottom_ration).setOnNavigationItemSelectedListener { item ->
            if (!item.isCheckable) {
                item.isCheckable = true
            }
            when (item.itemId) {
                R.id.btn_ratio_16_9 -> changeVideoRatio(VIDEO_RATIO.MUOI_SAU_CHIN)
                R.id.btn_ratio_9_16 -> changeVideoRatio(VIDEO_RATIO.CHIN_MUOI_SAU)
                R.id.btn_ratio_1_1 -> changeVideoRatio(VIDEO_RATIO.MOT_MOT)
                R.id.btn_ratio_4_3 -> changeVideoRatio(VIDEO_RATIO.BON_BA)
                R.id.btn_ratio_3_4 -> changeVideoRatio(VIDEO_RATIO.BA_BON)
            }
            // Returning true tells BottomNavigationView to display the tapped item as selected.
            true
        }
    }

    private fun clickTransitionNew() {
        currentViewShow = VIEW_SHOW.VIEW_TRANSITION
        animationShowFromBottom(view?.findViewById(R.id.layout_transition_new))
        view?.findViewById<BottomNavigationView>(R.id.bottom_main_edit)?.gone()
        initTran()
    }

    private fun clickAdjustTime() {
        showAdjustTime()
    }

    fun cancelTheme() {
        hideThemeLayout()
        myThemeController?.cancelTheme()
    }

    fun hideThemeLayout() {
        view?.findViewById<View>(R.id.layout_theme)?.gone()
        view?.findViewById<View>(R.id.layout_seekbar_timer)?.gone()
        changeToolbarToMain()
        currentViewShow = VIEW_SHOW.VIEW_MAIN
    }

    fun changeLayoutToMain() {
        changeToolbarToMain()
        hideAllEditLayout()
        currentViewShow = VIEW_SHOW.VIEW_MAIN
    }

    /**
     * Only the panels listed here are hidden; for any other value, such as theme or ratio, nothing
     * happens, and those panels are hidden by their own cancel or apply methods.
     */
    fun hideAllEditLayout() {
        when (currentViewShow) {
            VIEW_SHOW.VIEW_ADD_MUSIC, VIEW_SHOW.VIEW_EDIT_MUSIC -> {
                view?.findViewById<View>(R.id.layout_add_music)?.gone()
            }
            VIEW_SHOW.VIEW_EFFECT -> {
                view?.findViewById<RecyclerView>(R.id.recycle_effect_video)?.gone()
            }
            VIEW_SHOW.VIEW_TIMER -> {
                view?.findViewById<View>(R.id.layout_seekbar_timer)?.gone()
                view?.findViewById<LinearLayout>(R.id.layout_change_timer)?.gone()
            }
            VIEW_SHOW.VIEW_TRANSITION -> {
                view?.findViewById<View>(R.id.layout_seekbar_timer)?.gone()
                view?.findViewById<View>(R.id.layout_trans)?.gone()
            }
            else -> {
            }
        }
    }

    fun changeToolbarToEdit() {
        view?.findViewById<RelativeLayout>(R.id.toolbar_main)?.gone()
        view?.findViewById<RelativeLayout>(R.id.toolbar_edit)?.show()
    }

    fun changeToolbarToMain() {
        view?.findViewById<RelativeLayout>(R.id.toolbar_main)?.show()
        view?.findViewById<RelativeLayout>(R.id.toolbar_edit)?.gone()
    }

    fun showPopupExit() {
        // Playback is paused before either branch so the preview does not keep running behind the
        // dialog or the back view.
        myVideoPlayer?.pausePreview()
        if (isGifFragment) {
            MyDialog.getInstance()
                    .showDialogConfirm(activity, R.string.finish_edit, R.string.cancel, R.string.ok, { dialog, which -> dialog.dismiss() }) { dialog, which ->
                        dialog.dismiss()
                        showAdsBack()
                    }
        } else {
            view!!.findViewById<View>(R.id.view_back).show()
        }
    }

    fun cancelEditClip() {
        changeLayoutToMainNew()
        view!!.findViewById<View>(R.id.layout_edit_clip).gone()
    }

    /**
     * This shows the bottom navigation again but hides no panel, so each caller hides its own
     * layout afterwards.
     */
    fun changeLayoutToMainNew() {
        currentViewShow = VIEW_SHOW.VIEW_MAIN
        animationShowFromBottom(view?.findViewById(R.id.bottom_main_edit))
    }

    private fun showAdjustTime() {
        currentViewShow = VIEW_SHOW.VIEW_ADJUST_TIME
        view?.findViewById<BottomNavigationView>(R.id.bottom_main_edit)?.gone()
        animationShowFromBottom(view?.findViewById(R.id.layout_adjust_time))
        if (mVideoMaker == null) return
    }

    fun clickModeAddSticker() {
        // These two steps run on every call, so sticker editing is re-enabled even after the lists
        // already exist.
        view!!.findViewById<CustomPreviewView>(R.id.mCustomPreviewView).setChangerSticker(true)
        view!!.findViewById<CustomDrawView>(R.id.mCustomDrawView).setCustomPreviewView(view!!.findViewById(R.id.mCustomPreviewView))
        initStickerController()
        if (!isInitListSticker) {
            isInitListSticker = true
            run {
                // Each path returned for the folder becomes one Sticker. A null result skips that
                // category, so the list ends with zero, one or two categories.
                val data = PhotorTool.loadStickerFromAssets(context!!, "heart_crown")
                if (data != null) {
                    val list = ArrayList<Sticker>()
                    for (str in data) {
                        val sticker = Sticker()
                        sticker.stickerLink = str
                        list.add(sticker)
                    }
                    val categoryModel = CategoryModel("Heart", "sample_user", false, list, true)

                    run {
                        listCategorySticker.add(categoryModel)
                    }
                }
            }

            run {
                val data = PhotorTool.loadStickerFromAssets(context!!, "other_crown")
                if (data != null) {
                    val list = ArrayList<Sticker>()
                    for (str in data) {
                        val sticker = Sticker()
                        sticker.stickerLink = str
                        list.add(sticker)
                    }
                    val categoryModel = CategoryModel("Crown", "sample_user", false, list, true)

                    run {
                        listCategorySticker.add(categoryModel)
                    }
                }
            }
            // Fragments and tabs are both built from listCategorySticker in the same order, so tab
            // index and page index match.
            val listFrg: MutableList<Fragment> = ArrayList()
            for (listCategory in listCategorySticker) {
                val stickerFragment = StickerFragment.newInstance(listCategory)
                stickerFragment.setStickerListener(this)
                listFrg.add(stickerFragment)
            }

            // The indicator is bound to the pager before its tabs are added from the same category
            // list.
            view!!.findViewById<NewVideoTabIconIndicator>(R.id.header_tab_sticker).setViewPager(view!!.findViewById(R.id.viewpager_sticker))
            view!!.findViewById<NewVideoTabIconIndicator>(R.id.header_tab_sticker).addTabsFromUrl(listCategorySticker)
            view!!.findViewById<NewVideoTabIconIndicator>(R.id.header_tab_sticker).setVisibility(View.VISIBLE)
            view!!.findViewById<NewVideoTabIconIndicator>(R.id.header_tab_sticker).display()
            // childFragmentManager is used because the sticker pages are nested inside this
            // fragment.
            val myAdapter = MyAdapter(childFragmentManager, listFrg)
            // Keeps up to three pages on each side of the current one alive, which covers every
            // page when there are at most two categories.
            view!!.findViewById<ViewPager>(R.id.viewpager_sticker).setOffscreenPageLimit(3)
            view!!.findViewById<ViewPager>(R.id.viewpager_sticker).adapter = myAdapter
        }
    }

    override fun onPickSticker(bitmap: Bitmap?, isUnlock: Boolean) {
        // A null bitmap is ignored, and isUnlock is not read here.
        if (bitmap != null) myStickerController?.addSticker(bitmap)
    }

    fun applyRatioVideo() {
        // Saving the ratio here makes a later cancel return to this value instead of the one
        // before it.
        oldRatio = currentVideoRatio
        changeLayoutToMainNew()
        view!!.findViewById<View>(R.id.layout_ratio_2).gone()
    }

    fun cancelRatioVideo() {
        // If the user changed nothing, this is a no-op because changeVideoRatio compares against
        // currentVideoRatio.
        changeVideoRatio(oldRatio)
        changeLayoutToMainNew()
        view!!.findViewById<View>(R.id.layout_ratio_2).gone()
    }

    /**
     * Example: with currentVideoRatio at MOT_MOT, choosing BON_BA stores it and calls the player;
     * choosing BON_BA again does nothing.
     */
    fun changeVideoRatio(ratio: VIDEO_RATIO) {
        if (ratio != currentVideoRatio) {
            currentVideoRatio = ratio
            myVideoPlayer?.changeVideoRatio(ratio)
        }
    }

    /**
     * Same guard as the one-argument version, but it also passes the views the player is to
     * resize.
     */
    fun changeVideoRatio(viewParent: View, view: View, ratio: VIDEO_RATIO) {
        if (ratio != currentVideoRatio) {
            currentVideoRatio = ratio
            myVideoPlayer?.changeVideoRatio(viewParent, view, ratio)
        }
    }

    /**
     * Empty hooks, left for subclasses to override; here they do nothing.
     */
    open fun clickMusicNew() {

    }

    open fun initStickerController() {

    }


    open fun showThemeLayout() {

    }

    override fun purchaseSuccess() {

    }

    open fun initTran() {

    }

    /**
     * Returns the prebuilt fragments by index instead of creating them in getItem, so the list
     * passed in fixes both the order and the count.
     */
    inner class MyAdapter(fm: FragmentManager, private val list: List<Fragment>) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return list[position]
        }

        override fun getCount(): Int {
            return list.size
        }
    }


    open fun waveOffset(offset: Int) {

    }

    private val TAG = "GifFragmentEx"

    /**
     * Premium users pop straight away. Otherwise the preloaded ad decides what happens: onAdShow
     * pops at once, while onCanShowAd falls through to a second ad with a timeout that pops once
     * that ad shows or fails.
     */
    protected fun showAdsBack() {
        Log.d(TAG, "showAdsBack: ")
        // If admobInterPreLoad is null for a non-premium user, no call is made and pop() is not
        // reached on this path.
        if (!AppConst.isPREMIUM) {
            admobInterPreLoad?.actionShowAd(
                activity,
                object : AdmobInterPreLoad.PreloadAdCallback {
                    override fun onCanShowAd() {
                        Log.d(TAG, "onCanShowAd: ")
                        showAdsLoadFail {
                            pop()
                        }
                    }

                    override fun onAdShow() {
                        Log.d(TAG, "onAdShow: ")
                        pop()
                    }
                }
            )
        } else {
            pop()
        }
    }

    protected fun showAdsLoadFail(action: () -> Unit) {
        // Runs only while the fragment is attached to an activity; when it is detached, action is
        // never called.
        if (activity != null) {
            AdmobInterstitialTest().showAdsTimeOut(
                activity,
                "ca-app-pub-0000000000000000/0000000000",
                "Loading Ads",
                object : AdmobInterstitialTest.AdHolderCallback {
                    // Closing the ad does not run action, because action already ran when the ad
                    // was shown.
                    override fun onAdClose(adType: String?) {

                    }

                    override fun onAdFailToLoad(messageError: String?) {
                        // A failed load still runs action, so the user can leave even without an
                        // ad.
                        action()

                    }

                    // When ads are off, action is not called and the fragment stays on screen.
                    override fun onAdOff() {

                    }

                    override fun onAdShow(network: String?, adtype: String?) {
                        action()
                    }
                },
                lifecycle, 6000
            )
        }
    }
}

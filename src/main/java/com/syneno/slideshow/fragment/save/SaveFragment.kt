/*
 * Shows the screen that follows a saved video. It plays the saved file in a looping player, offers
 * a grid of share targets, shows an ad for non-premium users and may open a rate dialog once.
 * onViewCreated sets things up in order: analytics, share grid, button handlers, ads, then the
 * player source and lifecycle observer only when videoUrl is non-null. The lifecycleObserver
 * starts playback 600 ms after each ON_RESUME and pauses it on ON_PAUSE. onHiddenChanged, onPause
 * and onDestroyView remove the observer, add it back or pause the player so playback follows
 * whether the screen is visible.
 */
package com.syneno.slideshow.fragment.save

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.GridLayoutManager
import com.adconfigonline.AdHolderOnline
import com.halilibo.bvpkotlin.BetterVideoPlayer
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.adapterimport.ShareAdapter
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.MyData
import com.syneno.slideshow.common.show
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.gallery.GalleryFragment
import com.syneno.slideshow.fragment.home.HomeFragmentManage
import com.syneno.slideshow.imagetovideo.GlobalDef
import com.syneno.slideshow.imagetovideo.SharePreferencesUtils
import com.syneno.slideshow.java.SharePhotorUtils
import com.syneno.slideshow.java.util.OnCustomClickListener
import com.syneno.slideshow.models.ItemShare
import com.test.dialognew.DialogLib
import com.test.dialognew.DialogNewInterface
import com.test.dialognew.RateCallback
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * All four parameters have defaults, so Kotlin also generates a no-argument constructor. An
 * instance built that way has videoUrl null, so it shows no video and skips the rate check.
 */
class SaveFragment(
    private val isMusic: Boolean = false,
    private val videoUrl: String? = null,
    private val isAdShow: Boolean = false,
    private val isTemplate: Boolean = false
) :
    MySupportFragment(),
    OnCustomClickListener {

    private var isAdShowNew: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mViewNew = inflater.inflate(R.layout.fragment_save, container, false)
        return mViewNew
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vlogger("Share_Show")
        setCurrentScreen("Share_View")
        // Template saves log both the generic Share events above and the TempShare ones here;
        // other saves log the generic ones plus Save&Share.
        if (isTemplate) {
            setCurrentScreen("TempShare_View")
            vlogger("TempShare_Show")
        } else {
            vlogger("Save&Share_Show")
        }
        initRecyclerView()
        initEvent()
        if (!AppConst.isPREMIUM()) {
            showAds()
        }
        // With no path, nothing below runs: the player gets no source, the observer is not
        // registered and checkShowRate is never called.
        if (videoUrl == null) {
            return
        }
        // Autoplay is off and loop is on, so playback starts only through the observer's delayed
        // start and then repeats. The safe calls skip each setting if the layout has no player
        // view.
        view.findViewById<BetterVideoPlayer>(R.id.player)?.setSource((Uri.fromFile(File(videoUrl))))
        view.findViewById<BetterVideoPlayer>(R.id.player)?.setBottomProgressBarVisibility(true)
        view.findViewById<BetterVideoPlayer>(R.id.player)?.setHideControlsOnPlay(true)
        view.findViewById<BetterVideoPlayer>(R.id.player)?.setAutoPlay(false)
        view.findViewById<BetterVideoPlayer>(R.id.player)?.setLoop(true)
        // The observer is added while the fragment is only created, so the ON_RESUME that follows
        // onResume triggers the first delayed start.
        lifecycle.addObserver(lifecycleObserver)

        checkShowRate()
    }

    /**
     * The dialog opens only when neither the stored "rate" preference nor AppConst.isRate() is
     * set. AppConst's rate flag is set before the dialog is shown. Both branches clear isShowIap.
     * The cast requires the host activity to be MainActivity.
     */
    private fun checkShowRate() {
        if (!SharePreferencesUtils.getInstance(context).getBoolean("rate", false) && !AppConst.isRate()
        ) {
            (activity as MainActivity).getDialog()?.dismiss()
            AppConst.setRate(true)
            dialog?.dismiss()
            isShowIap = false
            // Rating and feedback both store "rate" and "feedback" as true. That stops the Saved
            // and Home buttons from raising GlobalDef.isShowRate later. Cancel and the star
            // callbacks store nothing.
            DialogLib.getInstance()
                .showDialogRate(requireContext(), object : DialogNewInterface {
                    override fun onRate() {
                        SharePreferencesUtils.getInstance(context)
                            .putBoolean("rate", true)
                        SharePreferencesUtils.getInstance(context)
                            .putBoolean("feedback", true)
                    }

                    override fun onFB() {
                        SharePreferencesUtils.getInstance(context)
                            .putBoolean("rate", true)
                        SharePreferencesUtils.getInstance(context)
                            .putBoolean("feedback", true)
                    }

                    override fun onCancel() {
                    }
                }, object : RateCallback {
                    override fun onClickStar(star: Int) {
                    }

                    override fun onFBChoose(reason: String) {
                    }

                    override fun onFBShow() {
                    }

                })
        } else {
            isShowIap = false
        }
    }

    /**
     * Makes layout_ads visible, then has AdHolderOnline fill it. The ad type key is save_music for
     * music saves and save otherwise. All four callbacks are empty, so a failed load or a closed
     * ad leaves the container shown.
     */
    private fun showAds() {
        view?.findViewById<LinearLayout>(R.id.layout_ads)?.show()
        if (!AppConst.isPREMIUM()) {
            var adShowType = if (isMusic) "save_music" else "save"
            AdHolderOnline(activity).showAdsTotalOffline(
                adType = adShowType,
                layout = view?.findViewById(R.id.layout_ads),
                idAd = "",
                callback = object : AdHolderOnline.AdHolderCallback {
                    override fun onAdOff() {
                    }

                    override fun onAdShow(ads: String, adType: String?) {
                    }

                    override fun onAdFailToLoad(ads: String?) {
                    }

                    override fun onAdClose(adReward: String?) {
                    }

                })
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Runs on every hide and show: hiding unregisters the observer, and showing registers it
        // again, which replays ON_RESUME and so starts playback once more.
        lifecycle.removeObserver(lifecycleObserver)
        // Hiding a fragment does not dispatch ON_PAUSE, so the player is paused here directly.
        // Showing it again without a video path leaves the observer off.
        if (hidden) {
            view?.findViewById<BetterVideoPlayer>(R.id.player)?.pause()
        } else if (videoUrl != null) {
            lifecycle.addObserver(lifecycleObserver)
        }
    }

    /**
     * This is held as a property so the same instance can be removed and added again. The delayed
     * start reads view at run time, so a start that fires after the view is destroyed does
     * nothing.
     */
    var lifecycleObserver: LifecycleObserver = LifecycleEventObserver { source, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            Handler().postDelayed({
                view?.findViewById<BetterVideoPlayer>(R.id.player)?.start()
            }, 600)
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            view?.findViewById<BetterVideoPlayer>(R.id.player)?.pause()
        }
    }

    /**
     * Both buttons log, navigate, then check the stored flags. Example: rate true, feedback false
     * and GlobalDef.isShowtoday false make the condition true, so isShowtoday and isShowRate are
     * set. Once isShowtoday is true, later taps leave the flags alone.
     */
    private fun initEvent() {
        requireView().findViewById<View>(R.id.txt_edit).setOnClickListener {
            vlogger("Share_Saved_Tap")
            if (isTemplate) {
                vlogger("TempShare_Saved_Tap")
            } else {
                vlogger("Save&share_SavedVid_Clicked")
            }
            // Taps are logged before canTouch is checked. canTouch blocks only the gallery
            // navigation and the rate flags.
            if (!canTouch()) return@setOnClickListener
            start(GalleryFragment())

            if ((!SharePreferencesUtils.getInstance(context)
                    .getBoolean("rate", false) ||
                        !SharePreferencesUtils.getInstance(context)
                            .getBoolean("feedback", false)) && !GlobalDef.isShowtoday
            ) {
                GlobalDef.isShowtoday = true
                GlobalDef.isShowRate = true
            }
        }
        requireView().findViewById<View>(R.id.txt_home).setOnClickListener {
            vlogger("Share_Home_Tap")
            if (isTemplate) {
                vlogger("TempShare_Home_Tap")
            } else {
                vlogger("Save&share_Home_Clicked")
            }
            popTo(HomeFragmentManage.getClassTypeHome(), false)
            if ((!SharePreferencesUtils.getInstance(context)
                    .getBoolean("rate", false) ||
                        !SharePreferencesUtils.getInstance(context)
                            .getBoolean("feedback", false)) && !GlobalDef.isShowtoday
            ) {
                GlobalDef.isShowtoday = true
                GlobalDef.isShowRate = true
            }
        }
    }

    /**
     * Returning true marks back as handled. Back goes home like the Home button but logs nothing
     * and sets no rate flags.
     */
    override fun onBackPressedSupport(): Boolean {
        popTo(HomeFragmentManage.getClassTypeHome(), false)
        return true
    }

    override fun OnCustomClick(v: View?, event: MotionEvent?) {
        v?.id

        vlogger("Save&Share_Share_" + "" + "_Clicked")
    }

    /**
     * Passes the target package name and the saved path to SharePhotorUtils. That helper decides
     * what happens when the target app is absent.
     */
    private fun shareVideo(name: String) {
        SharePhotorUtils.getInstance().shareVideoApplication(context, name, videoUrl)

    }

    private fun shareInstagram(name: String) {
        SharePhotorUtils.getInstance().shareVideoApplication(context, name, videoUrl)

        //SHARE FILE TO INSTAGRAM
        if (context == null) return
        val shareIntent: Intent = Intent(Intent.ACTION_SEND)

        val resInfo: List<ResolveInfo> =
            context!!.packageManager.queryIntentActivities(shareIntent, 0)
        var instagramExists = false
        // Scans every activity that accepts a plain ACTION_SEND and stops at the first whose
        // lower-cased package name begins with the given prefix.
        for (resolveInfo in resInfo) {
            val packageName =
                resolveInfo.activityInfo.packageName.lowercase()
            if (packageName.startsWith("com.instagram.android")) {
                instagramExists = true
                break
            }
        }
        if (!instagramExists) {
            Toast.makeText(context, R.string.install_app, Toast.LENGTH_SHORT).show()
        } else {
            val shareUri: Uri = Uri.parse("file:///" + videoUrl)
            val shareIntent = Intent(name)
            shareIntent.setDataAndType(shareUri, "video/mp4")
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val info: ResolveInfo? = activity?.packageManager?.resolveActivity(
                shareIntent,
                0
            )
            // A null result means no activity resolves the intent, and then nothing is started.
            if (info != null) {
                activity?.startActivityForResult(shareIntent, 0)
            }
        }
    }

    /**
     * Aims the send at one fixed package. If that app is missing, startActivity throws
     * ActivityNotFoundException, which becomes a long toast.
     */
    private fun shareMess() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, "aaa")
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + videoUrl))
        shareIntent.type = "text/plain"
        shareIntent.setPackage("com.facebook.orca")
        try {
            startActivity(shareIntent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, "Please Install Facebook Messenger", Toast.LENGTH_LONG).show()
        }
    }

    private fun initRecyclerView() {
        val mAdapterItemShare = ShareAdapter(object : ShareAdapter.Interaction {
            override fun onItemSelected(position: Int, item: ItemShare) {
                vlogger("Share_Share_Param", "Share_Check", item.Name)
                // The position indexes into the list from MyData.getListShare(). Position 3 goes
                // to shareMess, and 9 goes to shareVideoMore, but only when context is non-null.
                // Positions 0 and 1 pass the same package, and any position above 9 does nothing.
                when (position) {
                    0 -> shareVideo("com.instagram.android")
                    1 -> shareVideo("com.instagram.android")
                    2 -> shareVideo("com.facebook.katana")
                    3 -> {
                        shareMess()
                    }
                    4 -> shareVideo("com.facebook.katana")
                    5 -> shareVideo("com.ss.android.ugc.trill")
                    6 -> shareVideo("com.google.android.gm") //GMail
                    7 -> shareVideo("com.twitter.android")
                    8 -> shareVideo("com.whatsapp")
                    9 -> context?.let {  SharePhotorUtils.getInstance().shareVideoMore(it, videoUrl) }
                    else -> {
                    }
                }
            }
        })

        val rv_save_share = requireView().findViewById<RecyclerView>(R.id.rv_save_share)
        // Five columns, so a ten-item list fills two rows.
        rv_save_share.layoutManager = GridLayoutManager(context, 5)
        rv_save_share.adapter = mAdapterItemShare
        // The click handler maps positions to targets, so the list order must match the when
        // branches above.
        mAdapterItemShare.submitList(MyData.getListShare())


    }

    /**
     * Pauses directly as well as through the observer's ON_PAUSE. This covers the cases where the
     * observer is not registered, such as no video path or after a hide.
     */
    override fun onPause() {
        super.onPause()
        view?.findViewById<BetterVideoPlayer>(R.id.player)?.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the observer and releases the player while the view is still there.
        lifecycle.removeObserver(lifecycleObserver)
        view?.findViewById<BetterVideoPlayer>(R.id.player)?.release()
    }
}

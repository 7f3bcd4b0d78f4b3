/*
 * Shows the splash screen: it plays a bundled video scaled to fill the display, loads a splash
 * image, and starts a loading animation on the first resume, while it queries past billing
 * purchases to set the premium status. The purchase result, a billing error or a 2-second timer
 * each call doneAllSetupIAP. Its guard lets only the first of these open the deep-linked screen,
 * or, on a normal launch, show an interstitial to non-premium users or wait 4 seconds for premium
 * ones before startHome. startHome pushes the home fragment once, right away if the video has
 * finished and otherwise usually after a 1-second delay. The isDoneSetup and isStartHome flags
 * keep each navigation step from running twice.
 */
package com.syneno.slideshow.fragment.splash

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import android.widget.VideoView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.adconfigonline.admob.ads.AdmobInterstitialTest
import com.adconfigonline.server.AdsChild
import com.android.billingclient.api.Purchase
import com.bumptech.glide.Glide
import com.garvono.dev.BillingIapService
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.customView.LoadingSplashView
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.background.BackgroundFragment
import com.syneno.slideshow.fragment.gallery.GalleryFragment
import com.syneno.slideshow.fragment.home.HomeFragmentManage
import com.syneno.slideshow.fragment.premium.PremiumFragmentManage
import com.syneno.slideshow.fragment.setting.SettingFragment
import com.syneno.slideshow.fragment.store.StoreFragment
import com.syneno.slideshow.imagetovideo.SharePreferencesUtils
import com.syneno.slideshow.template.AllTemplateFragment
import java.util.HashMap
import java.util.Stack

class SplashNewFragment : MySupportFragment() {

    /**
     * Set by the first doneAllSetupIAP call that passes its guard; later calls from the timer, the
     * error callback or the query result then do nothing.
     */
    private var isDoneSetup = false
    /**
     * Set just before home is pushed, so the several immediate and delayed startHome paths push it
     * at most once.
     */
    private var isStartHome = false

    /**
     * Becomes true when the splash video completes; startHome pushes home immediately only when
     * this is already set.
     */
    var playDone = false

    val adsHashMap = HashMap<String, Stack<AdsChild>>()
    var BaseUrl = "http://203.0.113.10/gysbo8/api/v2/public/"
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash_new, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vlogger("Splash_Show")
        setCurrentScreen("Splash_View")
        // Video and image setup look up views through getView(), which returns the inflated layout
        // from this callback onward; checkIabBilling starts both the fallback timer and the
        // billing query that end in navigation.
        setUpVideo()
        initView(view)
        checkIabBilling()
        // A stored rate flag can only turn AppConst.rate on here; a false or missing value leaves
        // it unchanged.
        if (SharePreferencesUtils.getInstance(context).getBoolean("rate", false)) {
            AppConst.rate = true
        }
    }

    private fun setUpVideo() {
        // The android.resource URI addresses the raw splash video bundled in this package by its
        // resource id.
        val videoURI = Uri.parse("android.resource://" + requireContext().getPackageName() + "/" + R.raw.splash);
        getView()?.findViewById<VideoView>(R.id.videoView)!!.setVideoURI(videoURI)

        getView()?.findViewById<VideoView>(R.id.videoView)!!.setOnInfoListener { player, what, extra ->
            // Scale the video so it fills the screen while keeping its aspect ratio
            val rate = player.videoWidth.toFloat() / player.videoHeight.toFloat()
            val displayMetrics = DisplayMetrics()
            activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            val width = displayMetrics.widthPixels
            val screenRate = width / height.toFloat()

            (rate / screenRate).let {
                if (it >= 1) {
                    getView()?.findViewById<VideoView>(R.id.videoView)!!.scaleX = it
                } else {
                    getView()?.findViewById<VideoView>(R.id.videoView)!!.scaleY = 1f / it
                }
            }
            Log.d("dsk", "$width : $height")
            // Scaling runs on every info event, but only the rendering-start event is reported
            // back as handled.
            what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
        }
        getView()?.findViewById<VideoView>(R.id.videoView)!!.setOnCompletionListener {
            playDone = true
        }
        getView()?.findViewById<VideoView>(R.id.videoView)!!.start()
    }

    /**
     * Consumes every purchase returned by the history query, clears premium and moves on to
     * navigation; a billing error also moves on.
     */
    private fun resetIap() {
        val toast = Toast.makeText(requireActivity(), "Reset IAP", Toast.LENGTH_SHORT)
        toast.show()
        BillingIapService.getInstance().apply {
            init(requireContext()).debug(true)
                .error(object : BillingIapService.IapErrorListener {
                    override fun onErrorCode(error: Int) {
                        doneAllSetupIAP()
                    }
                })
                .query(object : BillingIapService.IapQueryListener {
                    override fun onQueryOldPurchase(purchases: List<Purchase>?) {
                        if (purchases != null && purchases.isNotEmpty()) {
                            for (purchase in purchases) {
                                BillingIapService.getInstance()
                                    .consumeItem(purchase.purchaseToken) { result, s -> }
                            }
                            // Premium is cleared without waiting for the consume calls to
                            // complete.
                            AppConst.isPREMIUM = false
                            doneAllSetupIAP()
                        } else {
                            AppConst.isPREMIUM = false
                            doneAllSetupIAP()
                        }
                    }
                }).queryOldPurchaseHistory()
        }
    }

    private fun checkIabBilling() {
        // Fallback: if billing has not answered within 2 seconds, navigation proceeds anyway, and
        // doneAllSetupIAP's guard turns a later billing result into a no-op.
        Handler().postDelayed({
            if (!isDoneSetup) {
                doneAllSetupIAP()
            }
        }, 2000)
        BillingIapService.getInstance().apply {
            init(requireContext()).debug(true)
                .error(object : BillingIapService.IapErrorListener {
                    override fun onErrorCode(error: Int) {
                        doneAllSetupIAP()
                    }
                })
                .query(object : BillingIapService.IapQueryListener {
                    override fun onQueryOldPurchase(purchases: List<Purchase>?) {
                        // The query result can arrive after the splash has left the screen;
                        // returning early then skips getString and the premium update.
                        if (!isSafe()) return
                        if (purchases != null && purchases.isNotEmpty()) {
                            // Premium is true if any returned purchase lists the premium SKU among
                            // its products; all other purchases are ignored.
                            var premium = false
                            for (purchase in purchases) {
                                if (purchase.skus.contains(getString(R.string.sku_premium))) {
                                    premium = true
                                }
                            }
                            AppConst.isPREMIUM = premium
                            doneAllSetupIAP()
                        } else {
                            AppConst.isPREMIUM = false
                            doneAllSetupIAP()
                        }
                    }
                }).queryOldPurchaseHistory()
        }
    }

    private fun doneAllSetupIAP() {
        // Guard that makes the billing result, the error callback and the 2-second timer navigate
        // only once between them, and only while this splash is still on screen.
        if (!isDoneSetup && isSafe()) {
            isDoneSetup = true
            // An empty deep link means a normal launch. Otherwise the first keyword found, checked
            // in this order, picks the screen, so a link containing both iap and setting opens the
            // premium screen.
            if (AppConst.deeplink.isEmpty()) {
                if (!AppConst.isPREMIUM) {
                    admobInterstitialTest = AdmobInterstitialTest()
                    // The interstitial gets an 18000 timeout and this fragment's lifecycle. If it
                    // fails to load, home starts at once; if it shows, home starts 200 ms later.
                    admobInterstitialTest?.showAdsTimeOut(activity, "ca-app-pub-0000000000000000/0000000000", "", object : AdmobInterstitialTest.AdHolderCallback {
                        override fun onAdFailToLoad(messageError: String?) {
                            Log.d("dsk1", "onAdFailToLoad: "+messageError)

                            startHome()
                        }

                        override fun onAdShow(Network: String?, adtype: String?) {
                            // Marks the IAP dialog to be shown only when the stored KEY_SHOW_TERM
                            // flag is false; a missing flag counts as true.
                            if (!Hawk.get<Boolean>("KEY_SHOW_TERM", true))
                                isShowIap = true
                            Handler().postDelayed({
                                startHome()
                            }, 200)
                        }

                        override fun onAdClose(adType: String?) {
                        }

                        override fun onAdOff() {
                        }

                    }, lifecycle, 18000)
                } else {
                    // Premium users see no ad and reach home after a fixed 4-second wait.
                    Handler().postDelayed({
                        startHome()
                    }, 4000)
                }
            } else {
                if (AppConst.deeplink.contains("iap")) {
                    // Each deep-link branch sets AppConst.popToHome before starting its screen; a
                    // link that matches none of the keywords goes to startHome without setting it.
                    AppConst.popToHome = true
                    start(PremiumFragmentManage.getPremiumFragment())
                } else if (AppConst.deeplink.contains("videotemplate")) {
                    AppConst.popToHome = true
                    start(AllTemplateFragment())
                } else if (AppConst.deeplink.contains("savedvideo")) {
                    AppConst.popToHome = true
                    start(GalleryFragment())
                } else if (AppConst.deeplink.contains("setting")) {
                    AppConst.popToHome = true
                    start(SettingFragment())
                } else if (AppConst.deeplink.contains("slideshow-gallery")) {
                    AppConst.popToHome = true
                    start(BackgroundFragment())
                } else if (AppConst.deeplink.contains("moreapp")) {
                    AppConst.popToHome = true
                    start(StoreFragment())
                } else {
                    startHome()
                }
            }
        }
    }

    companion object {
        /**
         * Shared by every instance of this fragment; each non-premium normal launch replaces it
         * with a new instance.
         */
        var admobInterstitialTest: AdmobInterstitialTest? = null
    }

    private fun initView(view: View) {
        Glide.with(view).load(R.raw.splash_valentine_01).into(getView()?.findViewById<ImageView>(R.id.image_splash)!!)
        // The observer runs the loading animation on the first ON_RESUME of the view lifecycle and
        // then removes itself, so later resumes do not restart it.
        viewLifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_RESUME) {
                    getView()?.findViewById<LoadingSplashView>(R.id.loadingView)!!.test()
                    viewLifecycleOwner.lifecycle.removeObserver(this)
                }
            }
        })
    }

    /**
     * Makes the same premium-or-interstitial choice as the normal-launch path of doneAllSetupIAP,
     * but without the isDoneSetup guard, the deep-link handling or the KEY_SHOW_TERM check, and it
     * keeps no reference to the ad object.
     */
    fun doneAllSetupFinal() {
        if (AppConst.isPREMIUM) {
            Handler().postDelayed({
                startHome()
            }, 4000)
        } else {
            AdmobInterstitialTest().showAdsTimeOut(activity, "ca-app-pub-0000000000000000/0000000000", "", object : AdmobInterstitialTest.AdHolderCallback {
                override fun onAdFailToLoad(messageError: String?) {
                    startHome()
                }

                override fun onAdShow(Network: String?, adtype: String?) {
                    Handler().postDelayed({
                        startHome()
                    }, 200)
                }

                override fun onAdClose(adType: String?) {
                }

                override fun onAdOff() {
                }

            }, lifecycle, 18000)
        }
    }

    private fun startHome() {
        // showDialogIapNew runs on every startHome call, before the home push is decided.
        showDialogIapNew("")

        if (playDone) {
            // isStartHome ensures home is pushed at most once, whichever delayed path reaches it
            // first, and isSafe that a splash no longer on screen pushes nothing.
            if (!isStartHome && isSafe()) {
                isStartHome = true

                start(HomeFragmentManage.homeFragment)
            }
        } else {
            Log.e("TAG", "startHome: " + timeOutPlay)
            // timeOutPlay starts at 1, so each of the first four calls made while the video is
            // still playing raises it and pushes home after 1 second. A call made at 5 resets it
            // to 1 and pushes at once, so home is pushed whether or not the video has ended.
            if (timeOutPlay < 5) {
                timeOutPlay++
                Handler().postDelayed({
                    if (!isStartHome && isSafe()) {
                        isStartHome = true
                        start(HomeFragmentManage.homeFragment)
                    }
                }, 1000)
            } else {
                timeOutPlay = 1
                if (!isStartHome && isSafe()) {
                    isStartHome = true
                    start(HomeFragmentManage.homeFragment)
                }
            }
        }

    }

    /**
     * Returning true consumes every back press, so the splash cannot be left by going back; only a
     * toast is shown.
     */
    override fun onBackPressedSupport(): Boolean {
        Toast.makeText(requireActivity(), R.string.please_wait_a_second, Toast.LENGTH_SHORT).show()
        return true
    }

    /**
     * Counts startHome calls that found the video unfinished; startHome resets it to 1 once it
     * reaches 5.
     */
    private var timeOutPlay: Int = 1

}

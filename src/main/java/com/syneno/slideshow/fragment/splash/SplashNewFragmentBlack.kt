/*
 * Shows a splash screen, finds out from past purchases whether the user is premium, and then moves
 * to the next screen. onViewCreated posts the layout setup and starts the billing query at once,
 * along with a 2000 ms fallback timer. Billing success, billing error and the timer all go through
 * doneAllSetupIAP, which routes once. It opens a deeplink target directly, or shows an
 * interstitial before home for non-premium users, or waits 4000 ms before home for premium ones.
 * Routing reads and writes shared AppConst flags, and the isDoneSetup and isStartHome guards keep
 * repeated callbacks from starting screens twice.
 */
package com.syneno.slideshow.fragment.splash

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.adconfigonline.admob.ads.AdmobInterstitialTest
import com.adconfigonline.server.AdsChild
import com.android.billingclient.api.Purchase
import com.bumptech.glide.Glide
import com.garvono.dev.BillingIapService
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.common.show
import com.syneno.slideshow.enumm.RemoteConfigEnum
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.background.BackgroundFragment
import com.syneno.slideshow.fragment.gallery.GalleryFragment
import com.syneno.slideshow.fragment.home.HomeFragmentManage
import com.syneno.slideshow.fragment.premium.PremiumFragmentManage
import com.syneno.slideshow.fragment.setting.SettingFragment
import com.syneno.slideshow.fragment.store.StoreFragment
import com.syneno.slideshow.imagetovideo.SharePreferencesUtils
import com.syneno.slideshow.template.AllTemplateFragment
import com.syneno.slideshow.utils.rotateImage

import java.util.HashMap
import java.util.Stack

import me.yokeyword.fragmentation.ISupportFragment

class SplashNewFragmentBlack : MySupportFragment() {

    /**
     * Set only in startHome and never cleared, so each fragment instance starts home at most once.
     */
    private var isStartHome = false
    /**
     * Set by the first doneAllSetupIAP call that passes isSafe and never cleared, so later billing
     * results or timer firings route nothing.
     */
    private var isDoneSetup = false
    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The one layout holds both splash variants, and initView decides which one is shown.
        return inflater.inflate(R.layout.fragment_splash_black_friday, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vlogger("Splash_Show")
        setCurrentScreen("Splash_View")
            // The view setup is posted 200 after creation, so it runs apart from the billing check
            // started below, and only while this splash is still on screen.
            view.postDelayed({
                if (isSafe()) initView(view)
        }, 200)
        // Runs without waiting for the posted initView, so a fast billing answer can route away
        // before the layout is styled.
        checkIabBilling()
        // An empty listener still makes the image clickable, so taps on it are consumed there and
        // do nothing.
        view.findViewById<ImageView>(R.id.imageSplashBlackOp1)
            .setOnClickListener { }
        // Only a stored true is copied, so a stored false leaves whatever AppConst.rate already
        // holds.
        if (SharePreferencesUtils.getInstance(context).getBoolean("rate", false)) {
            AppConst.rate = true
        }
    }

    // Consumes every owned purchase and marks the user as non-premium
    private fun resetIap() {
        // Unlike checkIabBilling, the query callback has no isSafe check, and errors still fall
        // through to doneAllSetupIAP so routing goes on.
        Toast.makeText(requireActivity(), "Reset IAP", Toast.LENGTH_SHORT).show()
        BillingIapService.getInstance().init(requireContext())
            .debug(true)
            .error(object : BillingIapService.IapErrorListener {
                override fun onErrorCode(error: Int) {
                    doneAllSetupIAP()
                }
            })
            .query(object : BillingIapService.IapQueryListener {
                override fun onQueryOldPurchase(purchases: List<Purchase>?) {
                    if (purchases.isNullOrEmpty()) {
                        AppConst.isPREMIUM = false
                        doneAllSetupIAP()
                    } else {
                        // Consume results are ignored, so AppConst.isPREMIUM is cleared right
                        // after the requests are issued rather than after they succeed.
                        purchases.forEach {
                            BillingIapService.getInstance()
                                .consumeItem(it.purchaseToken) { _, _ -> }
                        }
                        AppConst.isPREMIUM = false
                        doneAllSetupIAP()
                    }
                }
            }).queryOldPurchaseHistory()
    }

    private fun checkIabBilling() {
        // If billing has not answered within 2000 ms, routing proceeds with whatever
        // AppConst.isPREMIUM currently holds, which may be a value left from an earlier run.
        Handler().postDelayed({
            if (!isDoneSetup) {
                doneAllSetupIAP()
            }
        }, 2000)

        BillingIapService.getInstance().init(requireContext())
            .debug(true)
            .error(object : BillingIapService.IapErrorListener {
                override fun onErrorCode(error: Int) {
                    doneAllSetupIAP()
                }
            })
            .query(object : BillingIapService.IapQueryListener {
                override fun onQueryOldPurchase(purchases: List<Purchase>?) {
                    // Checked before getString, which needs the fragment to still be attached.
                    if (!isSafe()) return
                    if (purchases.isNullOrEmpty()) {
                        AppConst.isPREMIUM = false
                        doneAllSetupIAP()
                    } else {
                        var isHavePre = false
                        // Premium if any purchase lists the premium SKU among its skus. For two
                        // purchases where only the second has it, isHavePre ends true, and
                        // purchases of other SKUs alone leave it false.
                        for (purchase in purchases) {
                            if (purchase.skus.contains(getString(R.string.sku_premium))) {
                                isHavePre = true
                            }
                        }
                        AppConst.isPREMIUM = isHavePre
                        doneAllSetupIAP()
                    }
                }
            }).queryOldPurchaseHistory()
    }

    /**
     * Billing success, billing error and the 2000 delay in checkIabBilling all call this, so the
     * flag lets only the first one route the screen. A result that arrives after 2000 still sets
     * AppConst.isPREMIUM but no longer changes where the splash goes. A splash no longer on
     * screen (its activity recreated or gone) routes nothing.
     */
    private fun doneAllSetupIAP() {
        if (!isDoneSetup && isSafe()) {
            isDoneSetup = true
            // With no deeplink, the user goes home, after an ad if not premium or after a delay if
            // premium.
            if (AppConst.deeplink.isEmpty()) {
                if (!AppConst.isPREMIUM) {
                    // Stored in the companion field, so the ad object outlives this fragment
                    // instance and is replaced on each non-premium pass.
                    admobInterstitialTest = AdmobInterstitialTest()
                    admobInterstitialTest?.showAdsTimeOut(
                        activity,
                        "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                        "",
                        object : AdmobInterstitialTest.AdHolderCallback {
                            override fun onAdFailToLoad(messageError: String?) {
                        // A failed load sends the user home at once instead of waiting out the
                        // 18000 timeout.
                        Log.d("dsk1", "onAdFailToLoad: $messageError")

                                startHome()
                            }

                            override fun onAdShow(
                                network: String?,
                                adtype: String?
                            ) {
                                // Hawk's default is true, so isShowIap is set only when
                                // KEY_SHOW_TERM was stored as false.
                                if (!Hawk.get("KEY_SHOW_TERM", true)) {
                                    MySupportFragment.isShowIap = true
                                }
                                // Home starts 200 ms after the ad appears, underneath it, so
                                // closing the ad lands on home.
                                Handler().postDelayed({
                                    startHome()
                                }, 200)
                            }

                            // Routing happens on show or failure, so closing the ad needs no
                            // action.
                            override fun onAdClose(adType: String?) {
                            }

                            override fun onAdOff() {
                            }
                        },
                        this.lifecycle, 18000
                    )
                } else {
                    // Premium users skip the ad but still see the splash for 4000 ms.
                    Handler().postDelayed({
                        startHome()
                    }, 4000)
                }
            } else {
                // The checks run in order and the first substring match wins. "app/savedvideo"
                // opens GalleryFragment, but a link containing both "setting" and "iap" opens the
                // premium screen. Each matched target sets popToHome, while an unmatched deeplink
                // goes home without setting it.
                if (AppConst.deeplink.contains("iap")) {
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

    private fun initView(view: View) {
        // Picks one of the two layout variants. Any other value leaves both layouts as inflated.
        when (AppConst.REMOTE_CONFIG_TYPE_SPLASH) {
            RemoteConfigEnum.TYPE_1 -> {
                view.findViewById<ConstraintLayout>(R.id.layoutSplashOp1)?.show()
                view.findViewById<ConstraintLayout>(R.id.layoutSplashOp2)?.gone()
                // Init blackFriday 
                view.findViewById<ImageView>(R.id.imageSplashBlackOp1)?.let {
                    Glide.with(view)
                        .load(R.drawable.bg_splash_black_op1)
                        .into(view.findViewById(R.id.imageSplashBlackOp1))
                }
                view.findViewById<ImageView>(R.id.logoSplashBlackOp1)?.let {
                    Glide.with(view)
                        .load(R.drawable.logo_black_op1)
                        .into(view.findViewById(R.id.logoSplashBlackOp1))
                }
                // Starts the loading spinner's rotation for variant 1.
                view.findViewById<ImageView>(R.id.loadingSplashBlackOp1)?.rotateImage()
            }

            RemoteConfigEnum.TYPE_2 -> {
                view.findViewById<ConstraintLayout>(R.id.layoutSplashOp2)?.show()
                view.findViewById<ConstraintLayout>(R.id.layoutSplashOp1)?.gone()
                // Init blackFriday
                try {
                    Glide.with(view)
                        .load(R.drawable.bottom_splash_op2)
                        .into(view.findViewById(R.id.imageBackgroundBlackOp2))
                    Glide.with(view)
                        .load(R.drawable.bg_splash_black_op2)
                        .into(view.findViewById(R.id.imageSplashBlackOp2))
                    Glide.with(view)
                        .load(R.drawable.logo_black_op2)
                        .into(view.findViewById(R.id.logoSplashBlackOp2))
                }catch (e:java.lang.Exception){}

                // Outside the try, so the spinner rotates even if an image load failed.
                view.findViewById<ImageView>(R.id.loadingSplashBlackOp2)?.rotateImage()
            }
            else -> {}
        }

    }

    /**
     * Unlike doneAllSetupIAP, this has no isDoneSetup guard and no deeplink handling. It uses a
     * new ad object instead of the companion field.
     */
    fun doneAllSetupFinal() {
        // The premium branch uses the same 4000 ms delay as doneAllSetupIAP.
        if (AppConst.isPREMIUM) {
            Handler().postDelayed({
                startHome()
            }, 4000)
        } else {
            AdmobInterstitialTest().showAdsTimeOut(
                activity,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                "",
                object : AdmobInterstitialTest.AdHolderCallback {
                    override fun onAdFailToLoad(messageError: String?) {
                        startHome()
                    }

                    // Unlike doneAllSetupIAP, showing the ad here never sets isShowIap.
                    override fun onAdShow(
                        network: String?,
                        adtype: String?
                    ) {
                        Handler().postDelayed({
                            startHome()
                        }, 200)
                    }

                    override fun onAdClose(adType: String?) {
                    }

                    override fun onAdOff() {
                    }
                },
                this.lifecycle, 18000
            )
        }
    }

    /**
     * showDialogIapNew runs on every call, but isStartHome lets HomeFragmentManage.homeFragment
     * start only once, even if an ad callback and a delay both arrive, and only while this splash
     * is still on screen.
     */
    private fun startHome() {
        showDialogIapNew("")
        if (!isStartHome && isSafe()) {
            isStartHome = true
            // The home fragment comes from HomeFragmentManage rather than being created here.
            start(HomeFragmentManage.homeFragment)
        }
    }

    val adsHashMap: HashMap<String, Stack<AdsChild>> =
        HashMap<String, Stack<AdsChild>>()
    var baseUrl = "http://203.0.113.10/gysbo8/api/v2/public/"

    override fun onBackPressedSupport(): Boolean {
        // Returning true consumes every back press, so the splash cannot be left with back and
        // only shows a wait message.
        Toast.makeText(requireActivity(), R.string.please_wait_a_second, Toast.LENGTH_SHORT).show()
        return true
    }

    companion object {
        /**
         * Shared by all instances and reassigned on each non-premium route, so it holds the most
         * recently created ad object.
         */
        var admobInterstitialTest: AdmobInterstitialTest? = null
    }



}

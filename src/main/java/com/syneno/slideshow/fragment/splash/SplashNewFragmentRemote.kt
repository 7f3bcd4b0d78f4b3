/*
 * Shows a splash screen, checks whether the user owns the premium purchase, then moves to the next
 * screen once. onViewCreated loads the splash image, starts the billing query and sets a 2-second
 * fallback timer. Whichever of the fallback, the billing error or the query result comes first
 * calls doneAllSetupIAP. That method follows the deep link in AppConst.deeplink if there is one.
 * With no deep link, it shows an interstitial to non-premium users or waits 4 seconds for premium
 * ones, and then startHome pushes the home fragment. The isDoneSetup and isStartHome flags stop
 * the competing callbacks from routing twice, and premium, rate and deep-link state is read and
 * written through AppConst.
 */
package com.syneno.slideshow.fragment.splash

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.adconfigonline.admob.ads.AdmobInterstitialTest
import com.adconfigonline.server.AdsChild
import com.android.billingclient.api.Purchase
import com.bumptech.glide.Glide
import com.garvono.dev.BillingIapService
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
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
import java.util.Stack

class SplashNewFragmentRemote : MySupportFragment() {
    /**
     * Set by the first doneAllSetupIAP call that passes its checks; later calls see it and return
     * without routing.
     */
    private var isDoneSetup = false
    /**
     * Set once by startHome so the home fragment is pushed a single time.
     */
    private var isStartHome = false
    val adsHashMap: HashMap<String, Stack<AdsChild>> = HashMap()
    var BaseUrl: String = "http://203.0.113.10/gysbo8/api/v2/public/" // Base URL

    companion object {
        /**
         * Kept in the companion, so one reference is shared by every instance; doneAllSetupIAP
         * replaces it each time it shows the non-premium ad.
         */
        var admobInterstitialTest: AdmobInterstitialTest? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_splash_remote, container, false)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vlogger("Splash_Show")
        setCurrentScreen("Splash_View")
        initView(view)



        checkIabBilling()
        // Tapping the splash image runs resetIap instead of the normal premium check, but its
        // doneAllSetupIAP call does nothing if routing has already happened.
        view.findViewById<ImageView>(R.id.imageSplash).setOnClickListener {
            resetIap()
        }
         // This only turns AppConst.rate on; a stored false or a missing key leaves AppConst.rate
         // as it was.
         if (SharePreferencesUtils.getInstance(context).getBoolean("rate", false)) {
            AppConst.rate = true
        }
    }

    private fun resetIap() {
        Toast.makeText(requireActivity(), "Reset IAP", Toast.LENGTH_SHORT).show()
        // Errors are handled as in checkIabBilling: any error code goes straight to routing.
        BillingIapService.getInstance().init(requireContext()).debug(true).error(object : BillingIapService.IapErrorListener {
            override fun onErrorCode(error: Int) {
                doneAllSetupIAP()
            }
        }).query(object : BillingIapService.IapQueryListener {
            override fun onQueryOldPurchase(purchases: List<Purchase>?) {
                // Both branches end with premium off and routing started; routing begins right
                // after the consume calls are made, not from their callbacks, and each consume
                // result is ignored.
                if (purchases != null && purchases.isNotEmpty()) {

                    for (purchase in purchases) {
                        BillingIapService.getInstance().consumeItem(purchase.purchaseToken) { _, _ ->
                        }
                    }
                    AppConst.isPREMIUM = false
                    doneAllSetupIAP()
                } else {
                    AppConst.isPREMIUM = false
                    doneAllSetupIAP()
                }
            }
        }).queryOldPurchaseHistory()


    }

    private fun checkIabBilling() {
        // The fallback is posted before the query, so a slow or silent billing service still leads
        // to routing after 2000 ms; the no-argument Handler uses the main looper because
        // onViewCreated runs on the main thread.
        Handler().postDelayed({
            if (!isDoneSetup) {
                doneAllSetupIAP()
            }
        }, 2000)
        BillingIapService.getInstance().init(requireContext()).debug(true).error(object : BillingIapService.IapErrorListener {
            override fun onErrorCode(error: Int) {
                doneAllSetupIAP()
            }
        }).query(object : BillingIapService.IapQueryListener {
            override fun onQueryOldPurchase(purchases: List<Purchase>?) {
                // Skips the result when isSafe() is false, the same check that guards
                // doneAllSetupIAP.
                if (!isSafe()) return
                if (purchases != null && purchases.isNotEmpty()) {
                    var isPremiumBuff = false
                    // The user counts as premium if any purchase lists the premium SKU among its
                    // skus; for example, two purchases where only the second has sku_premium still
                    // set the flag to true.
                    for (purchase in purchases) {
                        if (purchase.skus.contains(getString(R.string.sku_premium))) {
                            isPremiumBuff = true
                        }

                    }
                    AppConst.isPREMIUM = isPremiumBuff

                    doneAllSetupIAP()
                } else {
                    AppConst.isPREMIUM = false
                    doneAllSetupIAP()
                }
            }
        }).queryOldPurchaseHistory()
    }


    /**
     * Reached from the 2-second fallback, the billing error callback and the query callback, and
     * resetIap can call it again; the isDoneSetup flag lets only the first call route. If the
     * fallback wins, AppConst.isPREMIUM keeps whatever value it had, and a later query result
     * changes the flag but not the route. A splash no longer on screen (its activity recreated or
     * gone) routes nothing.
     */
    private fun doneAllSetupIAP() {

        if (!isDoneSetup && isSafe()) {
            isDoneSetup = true
            // With no deep link, premium decides between the ad and the delay; with a deep link,
            // the link picks the screen and no ad is shown.
            if (AppConst.deeplink.isEmpty()) {
                if (!AppConst.isPREMIUM) {

                    // A new instance is stored in the companion each time, replacing any earlier
                    // one.
                    admobInterstitialTest = AdmobInterstitialTest()
                    admobInterstitialTest!!.showAdsTimeOut(
                        activity as Activity,
                        "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                        "",
                        object : AdmobInterstitialTest.AdHolderCallback {
                            override fun onAdFailToLoad(messageError: String) {
                                Log.d("dsk1", "onAdFailToLoad: $messageError")
                                startHome()
                            }

                            override fun onAdShow(network: String, adtype: String) {
                                // KEY_SHOW_TERM defaults to true when absent, so isShowIap is set
                                // only when false has been stored under that key.
                                val key = Hawk.get("KEY_SHOW_TERM", true)
                                if (!key) {
                                    isShowIap = true
                                }
                                // Home is pushed 200 ms after the ad is shown, not when it closes;
                                // onAdClose and onAdOff are empty, so this callback and
                                // onAdFailToLoad are the only paths from the ad to startHome.
                                Handler().postDelayed({
                                    startHome()
                                }, 200)


                            }

                            override fun onAdClose(adType: String) {
                            }

                            override fun onAdOff() {

                            }

                        },
                        lifecycle,
                        18000
                    )

                } else {
                    // Premium users get no ad and stay on the splash for 4 more seconds before
                    // home.
                    Handler().postDelayed({
                        startHome()
                    }, 4000)
                }
            } else {
                // The substring checks run in this order and the first match wins; for example, a
                // deep link containing savedvideo opens GalleryFragment, and one matching none of
                // the words falls through to startHome.
                if (AppConst.deeplink.contains("iap")) {

                    // popToHome is set before every deep-link screen; only the fallback to
                    // startHome leaves it unchanged.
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
        // rotateImage runs only if the layout has a loadingSplash view.
        view.findViewById<ImageView>(R.id.loadingSplash)?.let { rotateImage(it) }

        // TYPE_1 and TYPE_2 load different drawables through Glide; any other value keeps the
        // image set in the layout.
        when (AppConst.REMOTE_CONFIG_TYPE_SPLASH) {
            RemoteConfigEnum.TYPE_1 -> {
                Glide.with(view).load(R.drawable.bg_splash_1)
                    .into(view.findViewById<ImageView>(R.id.imageSplash))
            }

            RemoteConfigEnum.TYPE_2 -> {
                Glide.with(view).load(R.drawable.bg_splash_3)
                    .into(view.findViewById<ImageView>(R.id.imageSplash))
            }

            else -> {}
        }
    }

    /**
     * Routes like the no-deep-link branch of doneAllSetupIAP, but without the isDoneSetup or
     * isSafe check and without keeping the ad instance in the companion, and its onAdShow does not
     * touch isShowIap. startHome still limits repeated calls to one home push.
     */
    fun doneAllSetupFinal() {
        if (AppConst.isPREMIUM) {
            Handler().postDelayed({
                startHome()
            }, 4000)
        } else {
            AdmobInterstitialTest().showAdsTimeOut(
                activity as Activity,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                "",
                object : AdmobInterstitialTest.AdHolderCallback {
                    override fun onAdFailToLoad(messageError: String) {

                        startHome()
                    }

                    override fun onAdShow(network: String, adtype: String) {

                        Handler().postDelayed({
                            startHome()
                        }, 200)


                    }

                    override fun onAdClose(adType: String) {
                    }

                    override fun onAdOff() {

                    }

                },
                lifecycle,
                18000
            )
        }
    }

    /**
     * showDialogIapNew runs on every call. Only the first call pushes the home fragment, which
     * matters because several ad and timer callbacks can reach here. A splash no longer on screen
     * pushes nothing.
     */
    private fun startHome() {
        showDialogIapNew("")
        if (!isStartHome && isSafe()) {
            isStartHome = true

            start(HomeFragmentManage.homeFragment)
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // Returning true consumes back presses, so the splash stays until routing happens; the
        // toast only tells the user to wait.
        Toast.makeText(requireActivity(), R.string.please_wait_a_second, Toast.LENGTH_SHORT).show()
        return true
    }
}

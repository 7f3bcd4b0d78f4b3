/*
 * Shows a splash screen while it works out premium status from the billing purchase history and
 * loads A/B settings from Firebase Remote Config, then opens either the home screen or a
 * deep-linked screen. onViewCreated starts the billing query, the remote config fetch and initAds
 * together, and nothing here waits for the fetch, so navigation can happen before the remote
 * values are written. The billing callbacks and a 2-second timer all call doneAllSetupIAP, and the
 * isDoneSetup flag lets only the first call act. Results are shared through static AppConst fields
 * rather than returned.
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
import com.adconfigonline.admob.ads.AdmobInterstitialTest
import com.adconfigonline.server.AdsChild
import com.android.billingclient.api.Purchase
import com.bumptech.glide.Glide
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.garvono.dev.BillingIapService
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.enumm.RemoteConfigEnum
import com.syneno.slideshow.enumm.RemoteConfigHome
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.background.BackgroundFragment
import com.syneno.slideshow.fragment.gallery.GalleryFragment
import com.syneno.slideshow.fragment.home.HomeFragmentManage
import com.syneno.slideshow.fragment.premium.PremiumFragmentManage
import com.syneno.slideshow.fragment.setting.SettingFragment
import com.syneno.slideshow.fragment.store.StoreFragment
import com.syneno.slideshow.imagetovideo.SharePreferencesUtils
import com.syneno.slideshow.template.AllTemplateFragment
import com.syneno.slideshow.utils.initAds
import com.syneno.slideshow.utils.rotateImage
import java.util.HashMap
import java.util.Stack

/**
 * Splash screen that decides the first destination. Its two flags turn repeated async callbacks
 * into one-shot actions.
 */
class SplashChirstmasFragment : MySupportFragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash_chirstmas, container, false)
    }

    companion object {
        /**
         * Lives in the companion object, so the value is shared by all instances and is replaced
         * each time doneAllSetupIAP takes the non-premium path.
         */
        var admobInterstitialTest: AdmobInterstitialTest? = null
    }

    /**
     * Set by the first startHome call so that later calls, for example one from the ad callback
     * after another from a timer, do not push the home fragment again.
     */
    private var isStartHome = false
    /**
     * Marks that doneAllSetupIAP has already chosen a destination. A billing result that arrives
     * later is then ignored.
     */
    private var isDoneSetup = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vlogger("Splash_Show")
        setCurrentScreen("Splash_View")
        initView(view)

        // Starts the 2-second fallback timer and the purchase-history query. Whichever finishes
        // first drives navigation.
        checkIabBilling()

        getView()?.findViewById<ImageView>(R.id.ivBannerSplash)!!.setOnClickListener {
        }
        // Copies the stored "rate" flag into AppConst.rate. This line only ever sets the field to
        // true and never clears it.
        if (SharePreferencesUtils.getInstance(context).getBoolean("rate", false)) {
            AppConst.rate = true
        }
        getDataABTest()
        initAds()
    }

    // RESET IAP
    private fun resetIap() {
        // Consumes every purchase in the history and reports non-premium. The consume results are
        // ignored, and isPREMIUM is set to false without waiting for them, so doneAllSetupIAP runs
        // while the consumes may still be pending. A billing error skips the query and also ends
        // in doneAllSetupIAP.
        Toast.makeText(requireActivity(), "Reset IAP", Toast.LENGTH_SHORT).show()
        BillingIapService.getInstance().init(requireContext()).debug(true)
            .error(object : BillingIapService.IapErrorListener {
                override fun onErrorCode(code: Int) {
                    doneAllSetupIAP()
                }
            })
            .query(object : BillingIapService.IapQueryListener {
                override fun onQueryOldPurchase(purchases: List<Purchase>?) {
                    if (!purchases.isNullOrEmpty()) {
                        for (obj in purchases) {
                            BillingIapService.getInstance().consumeItem(obj.purchaseToken) { _, _ ->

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


    var BaseUrl = "http://203.0.113.10/gysbo8/api/v2/public/"
    val adsHashMap = HashMap<String, Stack<AdsChild>>()

    private fun checkIabBilling() {
        // Fallback so that a slow or silent billing service cannot hold the splash forever. After
        // 2000 ms it proceeds with whatever AppConst.isPREMIUM holds at that moment.
        android.os.Handler().postDelayed({
            if (!isDoneSetup) {
                doneAllSetupIAP()
            }
        }, 2000)

        BillingIapService.getInstance().init(requireContext()).debug(true)
            .error(object : BillingIapService.IapErrorListener {
                override fun onErrorCode(code: Int) {
                    // A billing error leaves AppConst.isPREMIUM unchanged and continues the normal
                    // flow.
                    doneAllSetupIAP()
                }
            })
            .query(object : BillingIapService.IapQueryListener {
                override fun onQueryOldPurchase(purchases: List<Purchase>?) {
                    if (!purchases.isNullOrEmpty()) {
                        var isIAP = false
                        for (obj in purchases) {
                            // Premium if any purchase lists the premium SKU. With two purchases
                            // whose SKU lists are [x] and [sku_premium], isIAP ends up true, and
                            // the order of the purchases does not matter.
                            if (obj.skus.contains(getString(R.string.sku_premium))) {
                                isIAP = true
                            }
                        }
                        AppConst.isPREMIUM = isIAP
                        doneAllSetupIAP()
                    } else {
                        // Chua mua lan nao
                        AppConst.isPREMIUM = false
                        doneAllSetupIAP()
                    }
                }
            }).queryOldPurchaseHistory()
    }

    private fun doneAllSetupIAP() {
        // Only the first caller acts. If the 2 s timer fires first with isPREMIUM false, the
        // interstitial is started, and a premium result that arrives afterwards cannot cancel it.
        if (!isDoneSetup) {

            isDoneSetup = true

            // An empty deep link gives the normal flow: an ad for non-premium users, or a 4-second
            // wait for premium users.
            if (AppConst.deeplink.isEmpty()) {
                if (!AppConst.isPREMIUM) {
                    admobInterstitialTest = AdmobInterstitialTest()
                    // Shows the interstitial with an 18000 ms timeout. Only onAdShow and
                    // onAdFailToLoad lead to startHome; onAdClose and onAdOff do nothing here.
                    admobInterstitialTest?.showAdsTimeOut(
                        activity, "YOUR_ADMOB_INTERSTITIAL_ID", "", object :
                            AdmobInterstitialTest.AdHolderCallback {
                            override fun onAdShow(network: String?, adtype: String?) {
                                // isShowIap is set only when KEY_SHOW_TERM is stored as false.
                                // With no stored value the default of true leaves isShowIap
                                // untouched.
                                if (Hawk.get("KEY_SHOW_TERM", true) == true) {
                                } else {
                                    isShowIap = true
                                }

                                // Home starts 200 ms after the ad reports that it is showing, not
                                // when the ad closes.
                                Handler().postDelayed({
                                    startHome()
                                }, 200)
                            }

                            override fun onAdClose(adType: String?) {
                            }

                            override fun onAdOff() {
                            }

                            override fun onAdFailToLoad(messageError: String?) {
                                Log.d("dsk1", "onAdFailToLoad: " + messageError);

                                // A failed load skips the ad and goes straight home, so a user is
                                // not stuck waiting for the timeout.
                                startHome()
                            }
                        }, lifecycle, 18000

                    )
                } else {
                    Handler().postDelayed({
                        startHome()
                    }, 4000)
                }
            } else {
                // The deep link is matched by substring in a fixed order, and the first match
                // wins. For example, a link containing both "iap" and "setting" opens the premium
                // screen. Matched targets set popToHome and bypass startHome, so isStartHome stays
                // false and the IAP dialog is not scheduled. Unmatched links go home.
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
        try {
            // Uses getView() rather than the view parameter. Any exception here, including the !!
            // on a missing ImageView, is swallowed, so the splash keeps running without its image
            // or spinner.
            Glide.with(this).load(R.drawable.img_splash_cristmas).into(getView()?.findViewById<ImageView>(R.id.ivBannerSplash)!!)

            getView()?.findViewById<ImageView>(R.id.loadingSplashChristmas)?.let { rotateImage(it) }
        } catch (e: Exception) {
        }
    }

    /**
     * Same choice as the non-deep-link branch of doneAllSetupIAP, but with a 15000 ms timeout and
     * no Hawk check. It neither sets isDoneSetup nor stores the ad in the companion field, so
     * calling it does not block doneAllSetupIAP.
     */
    fun doneAllSetupFinal() {
        if (AppConst.isPREMIUM) {
            Handler().postDelayed({
                startHome()
            }, 4000)
        } else {
            AdmobInterstitialTest().showAdsTimeOut(
                activity,
                "YOUR_ADMOB_INTERSTITIAL_ID",
                "",
                object : AdmobInterstitialTest.AdHolderCallback {
                    override fun onAdShow(network: String?, adtype: String?) {
                        Handler().postDelayed({
                            startHome()
                        }, 200)
                    }

                    override fun onAdClose(adType: String?) {}
                    override fun onAdFailToLoad(messageError: String?) {
                        startHome()
                    }

                    override fun onAdOff() {}
                },
                lifecycle,
                15000
            )
        }
    }

    private fun startHome() {
        // Guards only the navigation step. The dialog scheduling below runs on every call.
        if (!isStartHome) {
            isStartHome = true
            start(HomeFragmentManage.homeFragment)
        }
        // Unless AppConst.event is "IAP_Show", showDialogIapNew("") is posted 500 ms later. Two
        // startHome calls therefore post two dialog requests.
        if (AppConst.event != "IAP_Show") {
            Handler().postDelayed({
                showDialogIapNew("")
            }, 500)
        }
    }

    /**
     * Returning true consumes the back press, so the user cannot leave the splash. They only see a
     * toast.
     */
    override fun onBackPressedSupport(): Boolean {
        Toast.makeText(requireActivity(), R.string.please_wait_a_second, Toast.LENGTH_SHORT).show()
        return true
    }


    private fun getDataABTest() {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings =
            FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(0).build()
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Each value is mapped through a when block that has no else branch. A value
                    // outside the listed options leaves the matching AppConst field with its
                    // previous value.
                    try {
                        val remoteHomeBlackFriday =
                            mFirebaseRemoteConfig.getString("remoteHomeBlackFriday")
                        val valueRemoteSetting =
                            mFirebaseRemoteConfig.getString("valueRemoteSetting")
                        val isShowDialogBlackFridayHome =
                            mFirebaseRemoteConfig.getString("isShowDialogBlackFridayHome")
                        val isShowDialogBlackFridayContent =
                            mFirebaseRemoteConfig.getString("isShowDialogBlackFridayContent")
                        val remoteSplashBlackFriday =
                            mFirebaseRemoteConfig.getString("remoteSplashBlackFriday")
                        val remoteIAPBlackFriday =
                            mFirebaseRemoteConfig.getString("remoteIAPBlackFriday")

                        when (isShowDialogBlackFridayContent) {
                            "opt0" -> AppConst.REMOTE_CONFIG_DIALOG_CONTENT =
                                RemoteConfigEnum.TYPE_0
                            "opt1" -> AppConst.REMOTE_CONFIG_DIALOG_CONTENT =
                                RemoteConfigEnum.TYPE_1
                            "opt2" -> AppConst.REMOTE_CONFIG_DIALOG_CONTENT =
                                RemoteConfigEnum.TYPE_2
                            "opt3" -> AppConst.REMOTE_CONFIG_DIALOG_CONTENT =
                                RemoteConfigEnum.TYPE_3
                        }

                        when (isShowDialogBlackFridayHome) {
                            "opt0" -> AppConst.REMOTE_CONFIG_DIALOG_HOME =
                                RemoteConfigEnum.TYPE_0
                            "opt1" -> AppConst.REMOTE_CONFIG_DIALOG_HOME =
                                RemoteConfigEnum.TYPE_1
                            "opt2" -> AppConst.REMOTE_CONFIG_DIALOG_HOME =
                                RemoteConfigEnum.TYPE_2
                            "opt3" -> AppConst.REMOTE_CONFIG_DIALOG_HOME =
                                RemoteConfigEnum.TYPE_3
                        }

                        // This setting only recognises opt0 to opt2, while the dialog settings
                        // above go up to opt3.
                        when (valueRemoteSetting) {
                            "opt0" -> AppConst.REMOTE_BANNER_IAP_SETTING =
                                RemoteConfigEnum.TYPE_0
                            "opt1" -> AppConst.REMOTE_BANNER_IAP_SETTING =
                                RemoteConfigEnum.TYPE_1
                            "opt2" -> AppConst.REMOTE_BANNER_IAP_SETTING =
                                RemoteConfigEnum.TYPE_2
                        }

                        // Splash and IAP types accept opt0 to opt6. Home accepts opt0 to opt5, and
                        // opt0 maps to TYPE_DEFAULT rather than TYPE_0.
                        when (remoteSplashBlackFriday) {
                            "opt0" -> AppConst.REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_0
                            "opt1" -> AppConst.REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_1
                            "opt2" -> AppConst.REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_2
                            "opt3" -> AppConst.REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_3
                            "opt4" -> AppConst.REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_4
                            "opt5" -> AppConst.REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_5
                            "opt6" -> AppConst.REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_6
                        }

                        when (remoteIAPBlackFriday) {
                            "opt0" -> AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_0
                            "opt1" -> AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_2
                            "opt2" -> AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_1
                            "opt3" -> AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_3
                            "opt4" -> AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_4
                            "opt5" -> AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_5
                            "opt6" -> AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_6
                        }

                        when (remoteHomeBlackFriday) {
                            "opt0" -> AppConst.REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_DEFAULT
                            "opt1" -> AppConst.REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_1
                            "opt2" -> AppConst.REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_2
                            "opt3" -> AppConst.REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_3
                            "opt4" -> AppConst.REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_4
                            "opt5" -> AppConst.REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_5
                        }
                    }
                    catch (e:Exception) {
                        // Only the IAP, splash and home fields are reset. Dialog and banner fields
                        // assigned before the exception keep their new values.
                        AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_0
                        AppConst.REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_0
                        AppConst.REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_DEFAULT
                    }
                }
                else {
                    // A failed fetch applies the same three defaults as the exception path. The
                    // dialog and banner fields stay as they were.
                    AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_0
                    AppConst.REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_0
                    AppConst.REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_DEFAULT
                }

            }
    }
}

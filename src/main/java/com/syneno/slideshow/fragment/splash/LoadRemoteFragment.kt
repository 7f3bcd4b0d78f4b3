/*
 * Shows a spinning loading image while Firebase Remote Config is fetched, then turns the fetched
 * strings into shared settings and opens one of three splash screens. The view setup starts ads,
 * spins the image and begins the fetch. The completion listener maps each "optN" string onto an
 * enum value stored in AppConst, so other screens read the outcome from there rather than from
 * this fragment. Whether the fetch succeeds or fails, the listener ends in startSplash, which
 * picks the next fragment from the splash setting and uses isStartHome so that only one fragment
 * is started. Back presses get a wait message instead of leaving the screen.
 */
package com.syneno.slideshow.fragment.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.adconfigonline.server.AdsChild
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst.REMOTE_BANNER_IAP_SETTING
import com.syneno.slideshow.common.AppConst.REMOTE_CONFIG_DIALOG_CONTENT
import com.syneno.slideshow.common.AppConst.REMOTE_CONFIG_DIALOG_HOME
import com.syneno.slideshow.common.AppConst.REMOTE_CONFIG_HOME
import com.syneno.slideshow.common.AppConst.REMOTE_CONFIG_TYPE_IAP
import com.syneno.slideshow.common.AppConst.REMOTE_CONFIG_TYPE_SPLASH
import com.syneno.slideshow.enumm.RemoteConfigEnum
import com.syneno.slideshow.enumm.RemoteConfigHome
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.utils.initAds
import com.syneno.slideshow.utils.rotateImage
import java.util.Stack

class LoadRemoteFragment : MySupportFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_loading_remote, container, false)
    }

    /**
     * Runs after the layout from onCreateView exists, so the loading image can be looked up by id
     * inside initView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    /**
     * Set once the first splash fragment has been started and never reset, so a second call to
     * startSplash starts nothing.
     */
    private var isStartHome = false

    val adsHashMap = HashMap<String, Stack<AdsChild>>()

    /**
     * Reads the image through this.view rather than the view parameter. Both refer to the same
     * inflated layout once onCreateView has returned.
     */
    private fun initView(view: View) {
        initAds()
        this.view?.findViewById<ImageView>(R.id.loadingRemote)?.rotateImage()
        getDataABTest()
    }

    /**
     * Fetches and activates Remote Config, then writes six AppConst settings from the fetched keys
     * before moving on to the splash screen.
     */
    private fun getDataABTest() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // A minimum fetch interval of 0 lets every launch ask the server for fresh values instead
        // of reusing recently fetched ones.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        // The listener runs on both success and failure, and every path through it calls
        // startSplash exactly once.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task->
                if (task.isSuccessful) {
                    // Each `when` below changes its setting only on a listed "optN" string. Any
                    // other value leaves that AppConst field at whatever it already held.
                    try {
                        val remoteHomeBlackFriday = remoteConfig.getString("remoteHomeBlackFriday")
                        val valueRemoteSetting = remoteConfig.getString("valueRemoteSetting")

                        val isShowDialogBlackFridayHome =
                            remoteConfig.getString("isShowDialogBlackFridayHome")
                        val isShowDialogBlackFridayContent =
                            remoteConfig.getString("isShowDialogBlackFridayContent")


                        val remoteSplashBlackFriday =
                            remoteConfig.getString("remoteSplashBlackFriday")
                        val remoteIAPBlackFriday = remoteConfig.getString("remoteIAPBlackFriday")
                        // Dialog-content accepts opt0 through opt3 and maps each one straight to
                        // TYPE_0 through TYPE_3.
                        when (isShowDialogBlackFridayContent) {
                            "opt0" -> {
                                REMOTE_CONFIG_DIALOG_CONTENT = RemoteConfigEnum.TYPE_0
                            }

                            "opt1" -> {
                                REMOTE_CONFIG_DIALOG_CONTENT = RemoteConfigEnum.TYPE_1
                            }

                            "opt2" -> {
                                REMOTE_CONFIG_DIALOG_CONTENT = RemoteConfigEnum.TYPE_2
                            }

                            "opt3" -> {
                                REMOTE_CONFIG_DIALOG_CONTENT = RemoteConfigEnum.TYPE_3
                            }
                        }

                        when (isShowDialogBlackFridayHome) {
                            "opt0" -> {
                                REMOTE_CONFIG_DIALOG_HOME = RemoteConfigEnum.TYPE_0
                            }

                            "opt1" -> {
                                REMOTE_CONFIG_DIALOG_HOME = RemoteConfigEnum.TYPE_1
                            }

                            "opt2" -> {
                                REMOTE_CONFIG_DIALOG_HOME = RemoteConfigEnum.TYPE_2
                            }

                            "opt3" -> {
                                REMOTE_CONFIG_DIALOG_HOME = RemoteConfigEnum.TYPE_3
                            }
                        }

                        // The banner setting only accepts opt0 through opt2, so "opt3" leaves
                        // REMOTE_BANNER_IAP_SETTING unchanged.
                        when (valueRemoteSetting) {
                            "opt0" -> {
                                REMOTE_BANNER_IAP_SETTING = RemoteConfigEnum.TYPE_0
                            }

                            "opt1" -> {
                                REMOTE_BANNER_IAP_SETTING = RemoteConfigEnum.TYPE_1
                            }

                            "opt2" -> {
                                REMOTE_BANNER_IAP_SETTING = RemoteConfigEnum.TYPE_2
                            }
                        }


                        // The splash value opt0 through opt6 maps in order to TYPE_0 through
                        // TYPE_6. startSplash later reads this value to choose the next screen.
                        when (remoteSplashBlackFriday) {
                            "opt0" -> {
                                REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_0
                            }

                            "opt1" -> {
                                REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_1
                            }

                            "opt2" -> {
                                REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_2
                            }

                            "opt3" -> {
                                REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_3
                            }

                            "opt4" -> {
                                REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_4
                            }

                            "opt5" -> {
                                REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_5
                            }

                            "opt6" -> {
                                REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_6
                            }
                        }
                        // The IAP mapping is not in order: opt1 gives TYPE_2 and opt2 gives
                        // TYPE_1. The other values map by their own number, for example "opt4"
                        // gives TYPE_4.
                        when (remoteIAPBlackFriday) {
                            "opt0" -> {
                                REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_0
                            }

                            "opt1" -> {
                                REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_2
                            }

                            "opt2" -> {
                                REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_1
                            }

                            "opt3" -> {
                                REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_3
                            }

                            "opt4" -> {
                                REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_4
                            }

                            "opt5" -> {
                                REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_5
                            }

                            "opt6" -> {
                                REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_6
                            }
                        }
                        // Home uses RemoteConfigHome rather than RemoteConfigEnum. opt0 maps to
                        // TYPE_DEFAULT, and opt1 through opt5 map to TYPE_1 through TYPE_5.
                        when (remoteHomeBlackFriday) {
                            "opt0" -> {
                                REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_DEFAULT
                            }

                            "opt1" -> {
                                REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_1
                            }

                            "opt2" -> {
                                REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_2
                            }

                            "opt3" -> {
                                REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_3
                            }

                            "opt4" -> {
                                REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_4
                            }

                            "opt5" -> {
                                REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_5
                            }
                        }
                    } catch (e: Exception) {
                        // The fallback resets only IAP, splash and home. The dialog and banner
                        // settings keep any value already assigned before the exception.
                        REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_0
                        REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_0
                        REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_DEFAULT
                    }
                    // Sits outside the try, so it runs after both a normal parse and the fallback.
                    startSplash()
                } else {
                    // A failed fetch applies the same three defaults as the exception path, which
                    // sends startSplash to SplashNewFragment.
                    REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_0
                    REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_0
                    REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_DEFAULT
                    startSplash()
                }
            }
    }

    /**
     * Chooses the next screen from REMOTE_CONFIG_TYPE_SPLASH alone. Every branch checks and sets
     * isStartHome before calling start, so repeated calls start at most one fragment.
     */
    private fun startSplash() {
        when (REMOTE_CONFIG_TYPE_SPLASH) {
            // TYPE_1 and TYPE_2 share a screen. "opt1" and "opt2" both lead to
            // SplashNewFragmentBlack.
            RemoteConfigEnum.TYPE_1, RemoteConfigEnum.TYPE_2 -> {
                if (!isStartHome) {
                    isStartHome = true
                    start(SplashNewFragmentBlack())
                }
            }

            // TYPE_0 is what the failure and exception paths set, so the plain SplashNewFragment
            // is the fallback screen.
            RemoteConfigEnum.TYPE_0 -> {
                if (!isStartHome) {
                    isStartHome = true
                    start(SplashNewFragment())
                }
            }

            else -> {
                if (!isStartHome) {
                    isStartHome = true
                    start(SplashChirstmasFragment())
                }
            }
        }

    }

    /**
     * Returns true after showing the short wait message, so the back press is reported as handled
     * while loading is still in progress.
     */
    override fun onBackPressedSupport(): Boolean {
        Toast.makeText(requireActivity(), R.string.please_wait_a_second, Toast.LENGTH_SHORT).show()
        return true
    }


}

/*
 * Registers a fixed table of ad slots with AdHolderOnline, from either SplashChirstmasFragment or
 * LoadRemoteFragment. Each initAds writes one-element Stack<AdsChild> values into the receiving
 * fragment's adsHashMap under slot-name keys. As its last step it hands that same map to
 * AdHolderOnline(activity).setListAd, so every slot must be written before that call. Both
 * functions register the same 23 keys with identical arguments and differ only in where
 * gallery_banner is inserted. A change to one slot has to be made in both functions to keep the
 * two paths consistent.
 */
package com.syneno.slideshow.utils

import com.adconfigonline.AdHolderOnline
import com.adconfigonline.server.AdsChild
import com.syneno.slideshow.R
import com.syneno.slideshow.fragment.splash.LoadRemoteFragment
import com.syneno.slideshow.fragment.splash.SplashChirstmasFragment
import java.util.Stack

/**
 * Must run while the fragment is attached, because getString resolves through the fragment's
 * context and activity is passed to AdHolderOnline at the end.
 */
fun SplashChirstmasFragment.initAds() {
    // listAd is the fragment's own adsHashMap, not a copy, so every write below changes the
    // fragment's map directly. Writing a key again replaces the Stack stored earlier under that
    // key.
    val listAd = adsHashMap
    // Interstitial slots (Splash, BackCompare and SpeedTestFullScreen) use the five-argument
    // AdsChild, with an empty fourth argument and "DEFAULT" as the fifth.
    listAd["Splash"] = Stack<AdsChild>().apply {
        // Each Stack gets exactly one push, so its single AdsChild is both the top and the only
        // element of the slot.
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_SPLASH",
                "GOOGLE",
                "INTERSTITIAL",
                "",
                "DEFAULT"
            )
        )
    }
    // download is the only slot typed "BANNER" with "MEDIUM_RECTANGLE_300x250". Every other banner
    // slot uses "BANNER_ADAPTIVE" with "FULL_BANNER_468x60" and a lowercase "default".
    listAd["download"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_DOWNLOAD",
                "GOOGLE",
                "BANNER",
                "MEDIUM_RECTANGLE_300x250",
                "DEFAULT"
            )
        )
    }

    // Keys are matched as exact, case-sensitive strings, so BackCompare and Compare are separate
    // slots, as are save and saved.
    listAd["BackCompare"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_BACK_COMPARE",
                "GOOGLE",
                "INTERSTITIAL",
                "",
                "DEFAULT"
            )
        )
    }

    // Native slots come in two shapes. Home, saved, save, save_music, preview_template, render and
    // music pass seven arguments ending in "none", "none", while the Compare through Results group
    // passes five.
    listAd["Home"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_HOME",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_slideshow_new", "none", "none"
            )
        )
    }
    // saved, save and save_music share the same fifth argument and differ only in their first
    // argument.
    listAd["saved"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_SAVED",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_line_slideshow", "none", "none"
            )
        )
    }

    // In this function gallery_banner is written right after saved, while
    // LoadRemoteFragment.initAds writes it last. Since each key is set only once, this changes the
    // order of insertion but not the resulting values.
    listAd["gallery_banner"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_GALLERY_BANNER",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }



    listAd["save"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_SAVE",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_line_slideshow", "none", "none"
            )
        )
    }


    listAd["save_music"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_SAVE_MUSIC",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_line_slideshow", "none", "none"
            )
        )
    }

    // preview_template is the only slot that passes this fifth argument.
    listAd["preview_template"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_PREVIEW_TEMPLATE",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_viewtemplate_native_large_pixshow", "none", "none"
            )
        )
    }

    listAd["all_template"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_ALL_TEMPLATE",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }



    listAd["create_video"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_CREATE_VIDEO",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }


    // render and music are configured identically apart from their first argument.
    listAd["render"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_RENDER",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_large_slideshow_2", "none", "none"
            )
        )
    }
    listAd["music"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_MUSIC",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_large_slideshow_2", "none", "none"
            )
        )
    }



    // From Compare through Results the native form has five arguments and no trailing "none"
    // values.
    listAd["Compare"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_COMPARE",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_speed_test_large"
            )
        )
    }

    listAd["SpeedTest"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_SPEED_TEST",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_speed_test_small"
            )
        )
    }

    listAd["SpeedTestFullScreen"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_SPEED_TEST_FULL_SCREEN",
                "GOOGLE",
                "INTERSTITIAL",
                "",
                "DEFAULT"
            )
        )
    }

    listAd["DetailAfterTest"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_DETAIL_AFTER_TEST",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_speed_test_small"
            )
        )
    }

    listAd["Detail"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_DETAIL",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_speed_test_small"
            )
        )
    }

    // Results is the only slot with "NATIVE_SMALL"; every other native slot uses "NATIVE_LARGE".
    listAd["Results"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_RESULTS",
                "GOOGLE",
                "NATIVE",
                "NATIVE_SMALL",
                "admob_native_speed_test_line"
            )
        )
    }


    // Three banner keys come from string resources rather than literals. Their real key is
    // whatever R.string.bannerSelectImage and its siblings resolve to under the current
    // configuration, so any lookup of these slots must resolve the same resources.
    listAd[getString(R.string.bannerSelectImage)] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_BANNER_SELECT_IMAGE",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }

    listAd[getString(R.string.bannerSlideShow)] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_BANNER_SLIDE_SHOW",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }


    // bannerMusic is a literal key, even though the neighbouring banner keys come from resources,
    // so callers have to use this exact string.
    listAd["bannerMusic"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_BANNER_MUSIC",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }



    listAd[getString(R.string.bannerGif)] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_BANNER_GIF",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }

    // The map is handed over only after every slot is written. New slots belong above this call so
    // that they are in the map when setListAd runs.
    AdHolderOnline(activity).setListAd(listAd)

}


/**
 * Performs the same registration as SplashChirstmasFragment.initAds, but on LoadRemoteFragment's
 * adsHashMap and activity. Keep both slot lists in step when editing either one.
 */
fun LoadRemoteFragment.initAds() {
    // As in the other function, the fragment's map is written in place rather than copied.
    val listAd = adsHashMap
    listAd["Splash"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_SPLASH",
                "GOOGLE",
                "INTERSTITIAL",
                "",
                "DEFAULT"
            )
        )
    }
    listAd["download"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_DOWNLOAD",
                "GOOGLE",
                "BANNER",
                "MEDIUM_RECTANGLE_300x250",
                "DEFAULT"
            )
        )
    }

    listAd["BackCompare"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_BACK_COMPARE",
                "GOOGLE",
                "INTERSTITIAL",
                "",
                "DEFAULT"
            )
        )
    }

    listAd["Home"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_HOME",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_slideshow_new", "none", "none"
            )
        )
    }
    listAd["saved"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_SAVED",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_line_slideshow", "none", "none"
            )
        )
    }

    listAd["save"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_SAVE",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_line_slideshow", "none", "none"
            )
        )
    }

    listAd["save_music"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_SAVE_MUSIC",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_line_slideshow", "none", "none"
            )
        )
    }

    listAd["preview_template"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_PREVIEW_TEMPLATE",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_viewtemplate_native_large_pixshow", "none", "none"
            )
        )
    }

    listAd["all_template"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_ALL_TEMPLATE",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }

    listAd["create_video"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_CREATE_VIDEO",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }

    listAd["render"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_RENDER",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_large_slideshow_2", "none", "none"
            )
        )
    }
    listAd["music"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_MUSIC",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_large_slideshow_2", "none", "none"
            )
        )
    }

    listAd["Compare"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_COMPARE",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_speed_test_large"
            )
        )
    }

    listAd["SpeedTest"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_SPEED_TEST",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_speed_test_small"
            )
        )
    }

    listAd["SpeedTestFullScreen"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_SPEED_TEST_FULL_SCREEN",
                "GOOGLE",
                "INTERSTITIAL",
                "",
                "DEFAULT"
            )
        )
    }

    listAd["DetailAfterTest"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_DETAIL_AFTER_TEST",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_speed_test_small"
            )
        )
    }

    listAd["Detail"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_DETAIL",
                "GOOGLE",
                "NATIVE",
                "NATIVE_LARGE",
                "admob_native_speed_test_small"
            )
        )
    }

    listAd["Results"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_RESULTS",
                "GOOGLE",
                "NATIVE",
                "NATIVE_SMALL",
                "admob_native_speed_test_line"
            )
        )
    }

    // These resource-based keys resolve through this fragment's context, the same way as in
    // SplashChirstmasFragment.initAds.
    listAd[getString(R.string.bannerSelectImage)] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_BANNER_SELECT_IMAGE",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }

    listAd[getString(R.string.bannerSlideShow)] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_BANNER_SLIDE_SHOW",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }

    listAd["bannerMusic"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_BANNER_MUSIC",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }

    listAd[getString(R.string.bannerGif)] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_BANNER_GIF",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }

    // gallery_banner comes last here but carries the same arguments as in the other function.
    listAd["gallery_banner"] = Stack<AdsChild>().apply {
        push(
            AdsChild(
                "YOUR_ADMOB_AD_UNIT_ID_GALLERY_BANNER",
                "GOOGLE",
                "BANNER_ADAPTIVE",
                "FULL_BANNER_468x60",
                "default"
            )
        )
    }


    // setListAd receives the map only after all 23 slots are set, matching the order in the other
    // function.
    AdHolderOnline(activity).setListAd(listAd)

}

package com.syneno.slideshow.activity

import android.app.Dialog
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.dialog.DialogUtil
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.splash.LoadRemoteFragment
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.utils.initCampaign
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The launcher: hosts the screen stack, starting with LoadRemoteFragment. */
class MainActivity : MainActivityEx() {
    val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** The slideshow being edited, handed from the editor to the render screen. */
    var mainVideoMaker: VideoMaker? = null
    private var foreground = false
    private var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
        Hawk.init(this).build()
        FirebaseApp.initializeApp(this) // what FirebaseInitProvider does in a merged manifest
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        initCampaign()
        AppConst.deeplink = intent?.data?.toString() ?: ""
        AppConst.event = intent?.getStringExtra(EXTRA_EVENT) ?: ""
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) loadRootFragment(R.id.container, LoadRemoteFragment())
    }

    override fun onResume() {
        super.onResume()
        foreground = true
    }

    override fun onPause() {
        foreground = false
        super.onPause()
    }

    override fun onDestroy() {
        backgroundExecutor.shutdown()
        super.onDestroy()
    }

    fun isForeground() = foreground

    /** The after-ad offer dialog last shown through showDialogIap, if any. */
    fun getDialog(): Dialog? = dialog

    /** Hands the after-ad premium offer to the top screen. */
    fun showDialogIap(screen: String) {
        val top = topFragment as? MySupportFragment ?: return
        top.showDialogIap(screen)
        listOfNotNull(top.dialog, DialogUtil.lastDialog).firstOrNull { it.isShowing }?.let { dialog = it }
    }

    companion object {
        /** Intent extra: the event of the notification that opened the app. */
        const val EXTRA_EVENT = "event"

        lateinit var firebaseAnalytics: FirebaseAnalytics

        @JvmStatic
        fun logEvent(event: String) {
            if (::firebaseAnalytics.isInitialized) firebaseAnalytics.logEvent(event, Bundle())
        }

        @JvmStatic
        fun logEvent(event: String, param: String?, value: String?) {
            if (::firebaseAnalytics.isInitialized) firebaseAnalytics.logEvent(event, Bundle().apply { putString(param, value) })
        }
    }
}

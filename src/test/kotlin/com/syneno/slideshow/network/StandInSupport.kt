package com.syneno.slideshow.network

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.Fragment
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.fragment.MySupportFragment
import com.garvono.dev.BillingIapService
import com.google.firebase.FirebaseApp
import com.orhanobut.hawk.Hawk
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import standin.ContentServer

/** What the host does around the app in tests: the stand-in server, Hawk, free disk space for FileDownloader. */
fun startStandIn() {
    ContentServer.start()
    Hawk.init(RuntimeEnvironment.getApplication()).build()
    ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000)
}

/**
 * Runs the main looper (and the services the app started, which Robolectric only records, such as
 * FileDownloader's in-process one) until [done] or the timeout.
 */
fun pumpUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        while (true) {
            val intent = app.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }
    return done()
}

/** Puts back what the app keeps in static fields between starts: no link or event, unpaid, no pending offer. */
fun resetAppState() {
    AppConst.deeplink = ""
    AppConst.event = ""
    AppConst.isPREMIUM = false
    AppConst.isPopToHome = false
    MySupportFragment.isShowIap = false
}

/** Drops the singletons an app start leaves behind. */
fun releaseApp() {
    FirebaseApp.clearInstancesForTest()
    BillingIapService.destroy()
}

val MainActivity.top get() = topFragment as Fragment

/** Opens the app as a link ("slideshowmaker://open/<route>") or a notification event does, and runs it until [screen] shows. */
fun openApp(screen: Class<*>, route: String? = null, event: String? = null): MainActivity {
    AppConst.deeplink = ""
    AppConst.event = ""
    AppConst.isPopToHome = false
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    route?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse("slideshowmaker://open/$it") }
    event?.let { intent.putExtra(MainActivity.EXTRA_EVENT, it) }
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    assertTrue("still on ${activity.top.javaClass.simpleName}", pumpUntil(20_000) { screen.isInstance(activity.top) && activity.top.view != null })
    return activity
}

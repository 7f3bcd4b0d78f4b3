/*
 * Checks, under Robolectric, three pieces that run outside any one screen: AlarmReceiver, which
 * turns a FOO_ACTION broadcast into a notification plus a toast and ignores other actions;
 * initCampaign, which runs when MainActivity is created and asks the install referrer service
 * once, keeping the answer and a flag under prefKey; and DialogErrorLoop's show and hide.
 * Broadcasts, posted work and binder replies all wait on the main looper, so every test idles it
 * by hand before asserting. fakePlayStore makes the referrer lookup find a store to bind to, and
 * waitUntil pumps the looper while the referrer answer arrives.
 */
package com.syneno.slideshow.notification

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.android.gms.analytics.CampaignTrackingReceiver
import com.google.firebase.FirebaseApp
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.dialog.DialogErrorLoop
import com.syneno.slideshow.utils.initCampaign
import com.syneno.slideshow.utils.prefKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * The Robolectric application; broadcasts, preferences and the package manager all go through
     * it, so state set here is what the app code sees.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored list, so each read returns every notification posted so far,
     * including those posted after the test started.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Creating MainActivity sets up a FirebaseApp that would otherwise outlive this test, so it is
     * cleared after each one.
     */
    @After
    fun tearDown() = FirebaseApp.clearInstancesForTest()

    @Test
    fun fooActionPostsTheNotificationThatOpensMainActivity() {
        // Sent as a real broadcast, so the receiver is reached the way the system would reach it;
        // delivery only happens once the main looper runs.
        app.sendBroadcast(Intent("FOO_ACTION").putExtra("KEY_FOO_STRING", "Your video is ready"))
        shadowOf(Looper.getMainLooper()).idle()

        // single() also fails if the receiver posted more than one notification.
        val posted = notifications.single()
        assertEquals("Your video is ready", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(app.getString(R.string.app_name), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("12345", posted.channelId)
        // The saved intent of the notification's PendingIntent shows which screen a tap opens.
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
        assertEquals("Your video is ready", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anotherActionPostsNothing() {
        // Called directly with another action, which the receiver has to ignore: no notification
        // and no toast.
        AlarmReceiver().onReceive(app, Intent("BAR_ACTION").putExtra("KEY_FOO_STRING", "x"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.isEmpty())
        assertNull(ShadowToast.getLatestToast())
    }

    /**
     * Registers the store package, a service that answers the referrer bind intent, and a binder
     * for that service. A client that looks for the store before binding then finds one. The asked
     * callback counts each referrer request.
     */
    private fun fakePlayStore(asked: () -> Unit) {
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = component.packageName
            @Suppress("DEPRECATION")
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = component.packageName }
        })
        val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component)
        pm.addResolveInfoForIntent(bind, ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className }
        })
        shadowOf(app).setComponentNameAndServiceForBindService(component, object : IGetInstallReferrerService.Stub() {
            // Every referrer request passes through here; the Bundle carries a known referrer so
            // the test can find it later in CampaignTrackingReceiver's preferences.
            override fun c(args: Bundle?): Bundle {
                asked()
                return Bundle().apply { putString("install_referrer", "utm_source=notification_test") }
            }
        })
    }

    /**
     * Pumps the main looper for up to 5 seconds and returns quietly either way, so the caller's
     * assertions are what fail on a timeout. The sleep lets the binder reply arrive between pumps.
     */
    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun initCampaignAsksTheReferrerOnceAndStoresItsFlag() {
        var asked = 0
        fakePlayStore { asked++ }
        // Only create() is run; that is enough for the referrer request to start.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        // The flag under prefKey is written once the referrer has answered, so it marks the moment
        // the request is done.
        waitUntil { prefs.getBoolean(prefKey, false) }
        // One more pump clears any work the reply posted after the flag was written.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(prefs.getBoolean(prefKey, false))
        assertEquals(1, asked)
        val campaign = app.getSharedPreferences(CampaignTrackingReceiver.PREFS, Context.MODE_PRIVATE)
        assertEquals("utm_source=notification_test", campaign.getString("referrer", null))

        // A second call, with the flag already set, must not ask again, so asked stays at 1.
        activity.initCampaign()
        // The sleep gives a request that should not happen the time to reach the binder before the
        // count is checked.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, asked)
    }

    /**
     * No store package is installed, so the bind finds nothing: no flag and no referrer are
     * stored, and the next launch will try again.
     */
    @Test
    fun withoutAStoreTheFlagStaysUnsetSoTheNextLaunchAsksAgain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean(prefKey, false))
        assertNull(app.getSharedPreferences(CampaignTrackingReceiver.PREFS, Context.MODE_PRIVATE).getString("referrer", null))
    }

    @Test
    fun errorDialogShowsAndBothButtonsCloseIt() {
        // A plain Activity is enough to host the dialog; MainActivity is not needed here.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val errorLoop = DialogErrorLoop(activity)
        // Each button is checked on a fresh show, because each click closes the dialog it was
        // pressed in.
        for (button in listOf(R.id.btn_dialog_no_rewarded_try, R.id.btn_dialog_no_rewarded_close)) {
            errorLoop.showDialog()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(dialog.isShowing)
            // The dialog cannot be cancelled, so only its buttons or hideDialog close it.
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.findViewById<View>(button).performClick()
            assertFalse(dialog.isShowing)
        }
        errorLoop.showDialog()
        // hideDialog closes the dialog without a button click.
        errorLoop.hideDialog()
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // a second one shown over the first: the first's close closes the first
        errorLoop.showDialog()
        // Kept before the second show, because getLatestAlertDialog will return the newer dialog
        // after it.
        val first = ShadowAlertDialog.getLatestAlertDialog()
        errorLoop.showDialog()
        first.findViewById<View>(R.id.btn_dialog_no_rewarded_close).performClick()
        assertFalse(first.isShowing)
        // The second dialog is still showing, so a button closes only the dialog it belongs to.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}

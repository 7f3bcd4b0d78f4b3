/*
 * Drives MainActivity under Robolectric from the home screen into the premium screens. It checks
 * how each screen renders, counts down, closes and reacts to billing results when no store
 * answers. Every test starts with startAtHome, which builds the activity and pumps the main looper
 * until a HomeFragment is on top. openFromHome sets the global AppConst.REMOTE_CONFIG_TYPE_IAP
 * before clicking, because that value picks which premium fragment opens. setUp and tearDown reset
 * the shared AppConst flags so one test's values do not reach the next. Billing results are passed
 * straight into onPurchasesUpdated.
 */
package com.syneno.slideshow.fragment.premium

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.enumm.RemoteConfigEnum
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.home.HomeFragment
import com.syneno.slideshow.network.releaseApp
import com.syneno.slideshow.network.resetAppState
import com.syneno.slideshow.utils.PrefUtils
import com.yy.mobile.rollingtextview.RollingTextView
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.ContentServer

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Assigned only in startAtHome, so reading activity or top before that throws.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Re-read on every access, so it always reflects the screen after the latest navigation rather
     * than a snapshot.
     */
    private val top get() = activity.topFragment as Fragment

    @Before
    fun setUp() {
        ContentServer.start()
        resetAppState()
        // Cleared here because the purchase test asserts that this flag turns true.
        AppConst.isShowDialogDraft = false
    }

    @After
    fun tearDown() {
        releaseApp()
        // Restored because openFromHome and the purchase test overwrite this global.
        AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_0
    }

    /**
     * Polls for at most 15 s of wall-clock time. Each round sleeps 10 ms of real time, which lets
     * background threads progress, and then advances the main looper by 50 ms of fake time so
     * posted work and delays run. The final assert repeats the check and names the class of the
     * top fragment, so a timeout reports the screen it stuck on.
     */
    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue("still on ${top.javaClass.simpleName}", check())
    }

    private fun startAtHome(): Fragment {
        // setup() carries the activity through create, start and resume, so the fragment stack is
        // live before waiting.
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        waitUntil { top is HomeFragment }
        return top
    }

    /** Home's premium icon, with the remote config choosing [type]. */
    private fun openFromHome(home: Fragment, type: RemoteConfigEnum): Fragment {
        AppConst.REMOTE_CONFIG_TYPE_IAP = type
        // Returns whatever fragment replaced home without checking its type; callers assert the
        // class themselves.
        home.requireView().findViewById<View>(R.id.constraintLayout8).performClick()
        waitUntil { top !== home }
        return top
    }

    /**
     * Sends a real down/up pair at (1,1) instead of calling performClick, so the view's own touch
     * handling decides whether a click happens. idle() then runs the click that the framework
     * posts after ACTION_UP.
     */
    private fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(screen: Fragment, id: Int) = screen.requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun eachRemoteValueOpensItsScreenWithoutStorePricesAndItsCloseGoesBack() {
        val home = startAtHome()
        val screens = listOf(
            Triple(RemoteConfigEnum.TYPE_0, PremiumFragment::class.java, R.id.txt_not_now),
            Triple(RemoteConfigEnum.TYPE_1, PremiumFragmentRemote::class.java, R.id.tvNotNow2),
            Triple(RemoteConfigEnum.TYPE_2, PremiumFragmentRemote2::class.java, R.id.tvNotNow3),
            Triple(RemoteConfigEnum.TYPE_3, PremiumChristmasOpt1Fragment::class.java, R.id.tvNotNow2),
            Triple(RemoteConfigEnum.TYPE_4, PremiumChristmasOpt2Fragment::class.java, R.id.tvNotNow2),
            Triple(RemoteConfigEnum.TYPE_5, PremiumNewYearOp1Fragment::class.java, R.id.tvNotNow2),
            Triple(RemoteConfigEnum.TYPE_6, PremiumNewYearOpt2Fragment::class.java, R.id.tvNotNow2),
        )
        for ((type, screenClass, close) in screens) {
            val screen = openFromHome(home, type)
            // assertEquals on the class object, so a subclass of the expected screen would fail.
            assertEquals(screenClass, screen.javaClass)
            // no store answers: the cached default stays, and the buy button is not "Purchased"
            assertEquals("1$", text(screen, R.id.txt_new_price))
            assertEquals("1$", text(screen, R.id.txt_old_price))
            assertEquals(app.getString(R.string.iap_buy_now), text(screen, R.id.txt_buy_now))
            if (type == RemoteConfigEnum.TYPE_0) {
                assertEquals(4, screen.requireView().findViewById<ViewPager>(R.id.img_banner_2).adapter!!.count)
            } else {
                // TYPE_2's layout uses the "b" digit ids; every other countdown screen uses the
                // "c" ids.
                val digits = if (type == RemoteConfigEnum.TYPE_2) R.id.tvHour1b else R.id.tvHour1c
                assertTrue(screen.requireView().findViewById<View>(digits) is RollingTextView)
            }
            screen.requireView().findViewById<View>(close).performClick()
            // The identity check requires that close pops back to the original home instead of
            // creating a new one.
            waitUntil { top === home }
        }
    }

    @Test
    fun theCountDownShowsTheTimeLeftAndBuyFindsNoStoreSoTheAppStaysUnpaid() {
        val home = startAtHome()
        // The target is now plus 7410 s (2*3600 + 3*60 + 30), split below into date and time parts
        // in prefs, which the countdown reads.
        val target = Calendar.getInstance().apply { add(Calendar.SECOND, 2 * 3600 + 3 * 60 + 30) }
        PrefUtils.setYear(app, target.get(Calendar.YEAR))
        // Calendar.MONTH is zero-based, so +1 stores the month as 1 to 12.
        PrefUtils.setMonth(app, target.get(Calendar.MONTH) + 1)
        PrefUtils.setDay(app, target.get(Calendar.DAY_OF_MONTH))
        PrefUtils.setHour(app, target.get(Calendar.HOUR_OF_DAY))
        PrefUtils.setMinute(app, target.get(Calendar.MINUTE))
        PrefUtils.setSeconds(app, target.get(Calendar.SECOND))
        val screen = openFromHome(home, RemoteConfigEnum.TYPE_1)
        // The six digit views are joined as hhmmss, for example "020330" straight after opening.
        val shown = listOf(R.id.tvHour1c, R.id.tvHour2c, R.id.tvMinute1c, R.id.tvMinute2c, R.id.tvSecond1c, R.id.tvSecond2c)
            .joinToString("") { text(screen, it) }
        assertEquals("0203", shown.substring(0, 4))
        // Only seconds may drift. Any value from 10 to 30 passes, which leaves room for time spent
        // between saving the target and reading the digits.
        assertTrue(shown, shown.substring(4).toInt() in 10..30)

        // With no store, buying must leave premium off, start no activity, show no dialog and stay
        // on this screen.
        tap(screen.requireView().findViewById(R.id.txt_buy_now))
        assertFalse(AppConst.isPREMIUM)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(ShadowDialog.getLatestDialog())
        assertSame(screen, top)
    }

    @Test
    fun backOnAScreenOpenedByADeepLinkStartsHomeInsteadOfPopping() {
        val home = startAtHome()
        val screen = openFromHome(home, RemoteConfigEnum.TYPE_5)
        // Set only after the screen is open, so only back handling sees it.
        AppConst.isPopToHome = true
        activity.onBackPressed()
        waitUntil { top is HomeFragment }
        // A different instance shows that back started a new HomeFragment rather than popping to
        // the old one.
        assertNotSame(home, top)
        // The premium screen stays added.
        assertTrue(screen.isAdded)
    }

    @Test
    fun aCompletedPurchaseReachesThePremiumInterfaceCallerAndRestarts() {
        // Cast because start() belongs to MySupportFragment.
        val home = startAtHome() as MySupportFragment
        var called = 0
        AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_3
        // The lambda is the PremiumInterface callback; called counts how often it fires.
        val screen = PremiumFragmentManage.getPremiumFragment(true, PremiumFragment.PremiumInterface { called++ })
        home.start(screen)
        waitUntil { top === screen }
        // what the store would answer after a purchase (test-only: no store here)
        val purchase = Purchase("""{"productId":"premium","purchaseToken":"t","purchaseState":0}""", "")
        (screen as PremiumChristmasOpt1Fragment).onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), listOf(purchase))
        // Exactly one call, so a duplicate delivery would fail.
        assertEquals(1, called)
        assertTrue(AppConst.isShowDialogDraft)
        assertTrue(activity.isFinishing)
        // A restart here means finishing this activity and launching MainActivity again.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRefusedPurchaseAsksWhyAndAnOwnedItemSaysNothing() {
        val home = startAtHome()
        val screen = openFromHome(home, RemoteConfigEnum.TYPE_0) as PremiumFragment
        // canTouch3 refuses the first 2 s of uptime; a device is always past that
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A null purchase list is passed because these response codes carry no purchases.
        screen.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        // Resetting the shadow clears the latest dialog, so the assertNull below reflects only the
        // second result.
        ShadowDialog.reset()
        screen.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_ALREADY_OWNED).build(), null)
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(AppConst.isPREMIUM)
        assertSame(screen, top)
    }
}

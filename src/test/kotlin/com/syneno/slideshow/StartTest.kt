/*
 * Walks MainActivity's start sequence on Robolectric against ContentServer. It covers splash
 * routing for free and paid users, remote-config fallbacks, notification extras and deep links,
 * back on splash screens, and each destination on home. Every test launches through launch() and
 * then polls with waitUntil. waitUntil mixes real sleeps, for work off the main thread, with
 * fake-clock steps, for the app's posted delays, and gives up after 15 s of real time. setUp calls
 * resetAppState before each test and tearDown calls releaseApp after it, since the tests change
 * statics such as AppConst.isPREMIUM.
 */
package com.syneno.slideshow

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.arch.core.internal.SafeIterableMap
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.gun0912.tedpermission.TedPermissionActivity
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.enumm.RemoteConfigEnum
import com.syneno.slideshow.enumm.RemoteConfigHome
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.background.BackgroundFragment
import com.syneno.slideshow.fragment.gallery.GalleryFragment
import com.syneno.slideshow.fragment.home.HomeFragment
import com.syneno.slideshow.fragment.premium.PremiumFragment
import com.syneno.slideshow.fragment.setting.SettingFragment
import com.syneno.slideshow.fragment.splash.LoadRemoteFragment
import com.syneno.slideshow.fragment.splash.SplashNewFragment
import com.syneno.slideshow.fragment.splash.SplashNewFragmentBlack
import com.syneno.slideshow.fragment.splash.SplashNewFragmentRemote
import com.syneno.slideshow.fragment.store.StoreFragment
import com.syneno.slideshow.network.releaseApp
import com.syneno.slideshow.network.resetAppState
import com.syneno.slideshow.template.AllTemplateFragment
import com.syneno.slideshow.viewmodel.GifThemeViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import standin.ContentServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read on each use, so it follows controller when a test launches again.
     */
    private val activity get() = controller.get()
    /**
     * The cast throws when nothing is on top yet.
     */
    private val top get() = activity.topFragment as Fragment

    @Before
    fun setUp() {
        // the splash spinners animate forever; unpaused frames would run the fake clock on by themselves
        ShadowChoreographer.setPaused(true)
        ContentServer.start()
        resetAppState()
    }

    @After
    fun tearDown() = releaseApp()

    /**
     * setup() runs create, start and resume. The intent lets a test pass extras or a deep link.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Lets real time pass for Firebase and the fake clock for the app's delays, until check() holds. */
    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // check() runs before each step, so a condition that already holds returns at once.
        while (!check() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // Checked once more so that a timeout fails with the name of the screen still on top.
        assertTrue("still on ${top.javaClass.simpleName}", check())
    }

    /**
     * reified T lets the type check happen at runtime inside the lambda.
     */
    private inline fun <reified T> waitFor() = waitUntil { top is T }

    @Test
    fun theStartReachesHomeUnpaidWithNoAdFilled() {
        launch()
        waitFor<HomeFragment>()
        assertFalse(AppConst.isPREMIUM)
        val home = top.requireView()
        // A free user sees the gift button and the ad area, but layoutAd has no children because
        // no ad was filled.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.btn_home_gif).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.adContainer).visibility)
        assertEquals(0, home.findViewById<android.view.ViewGroup>(R.id.layoutAd).childCount)
    }

    @Test
    fun aPaidUserSkipsTheAdAndHomeHidesGiftAdAndStore() {
        AppConst.isPREMIUM = true
        launch()
        waitFor<SplashNewFragment>()
        val splashAt = android.os.SystemClock.uptimeMillis()
        waitFor<HomeFragment>()
        // Even a paid start waits at least 4000 ms of looper time, counted from when the splash
        // first became top.
        assertTrue(android.os.SystemClock.uptimeMillis() - splashAt >= 4000)
        val home = top.requireView()
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.btn_home_gif).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.adContainer).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.btn_more).visibility)
    }

    @Test
    fun aSplashWhoseActivityGoesDuringItsWaitRoutesNothingLater() {
        AppConst.isPREMIUM = true
        // Destroys the activity, then lets 6 s of looper time pass, so any route the splash had
        // posted runs only after its activity is gone.
        val gone = { controller.pause().stop().destroy(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)) }
        launch()
        waitFor<SplashNewFragment>()
        gone()
        // The other two splash variants are started by hand from home on a fresh launch and
        // destroyed in the same way.
        for (splash in listOf(SplashNewFragmentBlack(), SplashNewFragmentRemote())) {
            launch()
            waitFor<HomeFragment>()
            (top as MySupportFragment).start(splash)
            waitUntil { top === splash }
            gone()
        }
    }

    @Test
    fun theGiftTappedAgainObservesEachOfItsListsOnce() {
        launch()
        waitFor<HomeFragment>()
        // Activity-scoped: any caller using this activity's provider gets this same instance.
        val themes = ViewModelProvider(activity)[GifThemeViewModel::class.java]
        repeat(2) { top.requireView().findViewById<View>(R.id.btn_home_gif).performClick() }
        // Reads LiveData's private observer map by reflection. A count of 1 after two taps shows
        // the second tap added no observer.
        val observers = LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }
        for (list in listOf(themes.listGifCategory, themes.listGifTheme)) assertEquals(1, (observers.get(list) as SafeIterableMap<*, *>).size())
    }

    @Test
    fun aNotificationEventOpensItsScreenFromHome() {
        // The EXTRA_EVENT value picks the screen to open, and home must still be on the stack
        // under it.
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_EVENT, "Template_New"))
        waitFor<AllTemplateFragment>()
        assertTrue(activity.supportFragmentManager.fragments.any { it is HomeFragment })
    }

    @Test
    fun withTheFetchFailingTheDefaultsPickSplashNewFragment() {
        // Both are set to non-default values first, so a fallback to TYPE_0 and TYPE_DEFAULT after
        // the failed fetch shows up as a change.
        AppConst.REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_3
        AppConst.REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_2
        launch()
        // Right after setup the remote-config loader is on top, before any fetch result.
        assertTrue(top is LoadRemoteFragment)
        waitUntil { top !is LoadRemoteFragment }
        assertTrue(top is SplashNewFragment)
        assertEquals(RemoteConfigEnum.TYPE_0, AppConst.REMOTE_CONFIG_TYPE_SPLASH)
        assertEquals(RemoteConfigHome.TYPE_DEFAULT, AppConst.REMOTE_CONFIG_HOME)
    }

    @Test
    fun aLinkOpensItsScreenBackGoesHomeAndALaterPlainStartStartsAtHome() {
        for ((route, screen) in listOf("setting" to SettingFragment::class.java, "slideshow-gallery" to BackgroundFragment::class.java)) {
            launch(Intent(Intent.ACTION_VIEW, Uri.parse("slideshowmaker://open/$route"), app, MainActivity::class.java))
            waitUntil { screen.isInstance(top) }
            assertTrue(AppConst.isPopToHome)
            activity.onBackPressed()
            waitFor<HomeFragment>()
            assertFalse(AppConst.isPopToHome)
            // Fully destroyed before the next launch, so the final plain launch shows no route was
            // left behind.
            controller.pause().stop().destroy()
        }
        launch()
        waitFor<HomeFragment>()
    }

    @Test
    fun backOnTheSplashScreensIsRefusedWithItsToast() {
        launch()
        // Compared with the string resource, so the check does not depend on locale.
        val wait = app.getString(R.string.please_wait_a_second)
        for (screen in listOf(LoadRemoteFragment::class.java, SplashNewFragment::class.java)) {
            waitUntil { screen.isInstance(top) }
            // Cleared for each screen, so the toast checked is the one from this back press.
            ShadowToast.reset()
            val before = top
            activity.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(wait, ShadowToast.getTextOfLatestToast())
            assertSame(before, top)
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun eachDestinationOfHomeOpensAndGoesBack() {
        // Granted up front, so screens behind the permission check do not stop at a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        launch()
        waitFor<HomeFragment>()
        val home = top
        val destinations = listOf(
            R.id.btn_home_setting to SettingFragment::class.java,
            R.id.btn_more to StoreFragment::class.java,
            R.id.constraintLayout8 to PremiumFragment::class.java,
            R.id.layout_home_slide_show to BackgroundFragment::class.java,
            R.id.layout_home_music_photo to AllTemplateFragment::class.java,
            R.id.view_video_saved to GalleryFragment::class.java,
        )
        // Each button is tapped on the same home view, one destination after another.
        for ((button, screen) in destinations) {
            home.requireView().findViewById<View>(button).performClick()
            // screens behind TedPermission open once its (here already granted) check activity has run
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == TedPermissionActivity::class.java.name }
                ?.let { Robolectric.buildActivity(TedPermissionActivity::class.java, it).setup() }
            waitUntil { screen.isInstance(top) }
            // let the screen's own loading (content server answers) arrive before leaving it
            repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
            activity.onBackPressed()
            // Identity check: back must return to the same home instance, not a new one.
            waitUntil { top === home }
        }
    }
}

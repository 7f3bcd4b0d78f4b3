/*
 * Drives the fragment stack of MySupportActivity with small recording screens and checks what each
 * screen is told as it is started, covered, uncovered and popped. It also checks MainActivity's
 * after-ad offer dialog and its path to PremiumFragment. NavScreen appends one word per callback
 * to calls, so tests compare whole call sequences, and its distinct subclasses let popTo pick a
 * target by class. Every stack change is followed by idle(), because fragment transactions and
 * their callbacks run as main-looper messages. setUp and tearDown reset the static flags that
 * decide whether the offer is shown.
 */
package com.syneno.slideshow

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.firebase.FirebaseApp
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.enumm.RemoteConfigEnum
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.premium.PremiumFragment
import com.yy.mobile.rollingtextview.RollingTextView
import java.time.Duration
import me.yokeyword.fragmentation.ISupportFragment
import me.yokeyword.fragmentation.MySupportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A screen that records what the stack tells it. */
open class NavScreen : MySupportFragment() {
    /**
     * Kept in call order. The tests rely on "lazy" appearing only once per screen.
     */
    val calls = mutableListOf<String>()
    /**
     * Returned from onBackPressedSupport: true keeps the back press at this screen, false lets the
     * stack pop or the activity finish.
     */
    var consumeBack = false

    /**
     * A bare FrameLayout keeps the screen free of any layout resource.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onLazyInitView(savedInstanceState: Bundle?) { calls += "lazy" }
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) { calls += "entered" }
    override fun onSupportVisible() { calls += "visible" }
    override fun onSupportInvisible() { calls += "invisible" }
    override fun onBackPressedSupport(): Boolean {
        calls += "back"
        return consumeBack
    }
}

class NavA : NavScreen()
class NavB : NavScreen()
class NavC : NavScreen()

@RunWith(RobolectricTestRunner::class)
class CoreNavigationTest {
    private lateinit var host: MySupportActivity
    /**
     * The cast fails when the top screen is not a NavScreen, so use this only with stacks built by
     * hostWith.
     */
    private val top get() = host.topFragment as NavScreen

    /**
     * Runs every pending main-looper task, including fragment transactions and the lifecycle
     * callbacks they post.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() {
        FirebaseApp.clearInstancesForTest()
        // Puts back the statics the offer tests change, so later tests start from TYPE_0.
        AppConst.REMOTE_CONFIG_DIALOG_HOME = RemoteConfigEnum.TYPE_0
        AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_0
        MySupportFragment.isShowIap = false
    }

    @Before
    fun setUp() {
        Hawk.init(RuntimeEnvironment.getApplication()).build()
        AppConst.isPREMIUM = false
        MySupportFragment.isShowIap = false
    }

    private fun hostWith(root: NavScreen): NavScreen {
        // setup() brings the activity to resumed before the content view and root screen are
        // added.
        host = Robolectric.buildActivity(MySupportActivity::class.java).setup().get()
        // activity_main supplies the R.id.container that the root is loaded into.
        host.setContentView(R.layout.activity_main)
        host.loadRootFragment(R.id.container, root)
        idle()
        return root
    }

    /**
     * Starts from the receiver screen, not from the host, and returns the new screen so calls
     * chain as a.go(b).go(c).
     */
    private fun NavScreen.go(to: NavScreen): NavScreen {
        start(to)
        idle()
        return to
    }

    @Test
    fun startPutsTheNewScreenOverTheCurrentOneAndBackPopsToIt() {
        val a = hostWith(NavA())
        assertEquals(listOf("lazy", "visible", "entered"), a.calls)
        val b = a.go(NavB())
        assertSame(b, top)
        assertTrue(a.isHidden)
        assertFalse(a.isSupportVisible)
        assertTrue(b.isSupportVisible)
        assertEquals(listOf("lazy", "visible", "entered"), b.calls)

        host.onBackPressed()
        idle()
        // drop(3) skips b's own lazy, visible and entered calls, so the next call must be the back
        // query.
        assertEquals(listOf("back"), b.calls.drop(3).take(1))
        assertSame(a, top)
        assertFalse(b.isAdded)
        assertTrue(a.isSupportVisible)
        // covered, then uncovered; lazy init ran once
        assertEquals(listOf("lazy", "visible", "entered", "invisible", "visible"), a.calls)
    }

    @Test
    fun popToGoesBackToTheTargetScreenKeepingOrDroppingIt() {
        val a = hostWith(NavA())
        val b = a.go(NavB())
        val c = b.go(NavC())
        val d = c.go(NavA())
        // The stack is a, b, c, d. NavB matches only b, and false keeps b, so c and d are removed.
        d.popTo(NavB::class.java, false)
        idle()
        assertSame(b, top)
        assertFalse(c.isAdded || d.isAdded)

        val c2 = b.go(NavC())
        // true removes the target as well, so with a, b and c2 stacked only a remains.
        c2.popTo(NavB::class.java, true)
        idle()
        assertSame(a, top)
        assertTrue(a.isSupportVisible)
    }

    @Test
    fun backOnTheRootScreenAsksItFirstThenFinishes() {
        val a = hostWith(NavA())
        a.consumeBack = true
        host.onBackPressed()
        idle()
        assertEquals("back", a.calls.last())
        // A consumed back press keeps the root in place and the activity running.
        assertFalse(host.isFinishing)

        a.consumeBack = false
        host.onBackPressed()
        // When the root does not consume back, isFinishing is already true without idling.
        assertTrue(host.isFinishing)
    }

    @Test
    fun mainActivityHandsTheAfterAdOfferToTheTopScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.topFragment is MySupportFragment)

        // nothing is due: no dialog
        main.showDialogIap("")
        // isShowIap is false from setUp, so no dialog appears.
        assertEquals(null, ShadowDialog.getLatestDialog())

        MySupportFragment.isShowIap = true
        AppConst.REMOTE_CONFIG_DIALOG_HOME = RemoteConfigEnum.TYPE_1
        main.showDialogIap("")
        idle()
        val dialog = main.getDialog()!!
        assertTrue(dialog.isShowing)
        // Showing the offer clears the flag, so the same offer is not shown again.
        assertFalse(MySupportFragment.isShowIap)
        val digits = listOf(R.id.tvHour1, R.id.tvHour2, R.id.tvMinute1, R.id.tvMinute2, R.id.tvSecond1, R.id.tvSecond2)
            .joinToString("") { dialog.findViewById<RollingTextView>(it).text }
        // The six digits read as HHMMSS. The range runs from 71:59:00 to 72:00:00, so up to a
        // minute may have ticked away.
        assertTrue(digits, digits.toLong() in 715900..720000) // about 72:00:00 left
        dialog.findViewById<View>(R.id.ivBuyNowDialogBlackFriday1).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // The buy button closes the dialog and puts PremiumFragment on the stack.
        assertNotNull(main.findFragment(PremiumFragment::class.java))
    }

    @Test
    fun theOfferCountdownStopsWhenItsScreenIsDestroyed() {
        val a = hostWith(NavA())
        MySupportFragment.isShowIap = true
        AppConst.REMOTE_CONFIG_DIALOG_HOME = RemoteConfigEnum.TYPE_1
        a.showDialogIap("")
        idle()
        val second = a.dialog.findViewById<RollingTextView>(R.id.tvSecond2)
        // commitNow removes and destroys a at once, without idling.
        host.supportFragmentManager.beginTransaction().remove(a).commitNow()
        second.text = "x"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The digit was overwritten by hand, and two seconds of looper time left it unchanged, so
        // no tick reached the view after a was removed.
        assertEquals("x", second.text.toString())
    }

    @Test
    fun theOfferOfTypeZeroIsTheSharedDialogWhoseExploreOpensPremium() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        MySupportFragment.isShowIap = true
        AppConst.REMOTE_CONFIG_DIALOG_HOME = RemoteConfigEnum.TYPE_0
        // With the home offer at TYPE_0 and the IAP type at TYPE_4, the dialog shown must be the
        // one getDialog returns, with btnExploreIap opening PremiumFragment.
        AppConst.REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_4
        main.showDialogIap("")
        val dialog = ShadowDialog.getLatestDialog()
        // No idle is needed first: the dialog is already shown when showDialogIap returns.
        assertSame(dialog, main.getDialog())
        dialog.findViewById<View>(R.id.btnExploreIap).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertNotNull(main.findFragment(PremiumFragment::class.java))
    }
}

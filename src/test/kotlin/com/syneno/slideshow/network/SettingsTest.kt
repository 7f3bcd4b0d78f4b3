/*
 * Opens SettingFragment and StoreFragment through openApp and checks what each row triggers: view
 * intents, dialogs, the premium screen and a stored preference. click waits a fixed amount after
 * each press, because pumpUntil with a false check always runs to its limit. nextView returns the
 * data of the next started activity only when it is ACTION_VIEW, so any other launch yields null
 * and fails the equality checks.
 */
package com.syneno.slideshow.network

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syneno.slideshow.R
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.fragment.home.HomeFragment
import com.syneno.slideshow.fragment.setting.SettingFragment
import com.syneno.slideshow.fragment.store.StoreFragment
import com.syneno.slideshow.imagetovideo.SharePreferencesUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built from the package name, so it matches whatever id the app is built with.
     */
    private val market = "market://details?id=${app.packageName}"

    @Before
    fun setUp() = startStandIn()

    private fun click(activity: android.app.Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        pumpUntil(100) { false }
    }

    private fun nextView(): String? = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun eachRowFiresItsIntentOrDialog() {
        val activity = openApp(SettingFragment::class.java, route = "setting")
        // The version shown must equal the installed package's versionName.
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName,
            activity.findViewById<TextView>(R.id.tv_setting_current_version).text)
        // Clears earlier launches so each nextView reads the intent of the row just clicked.
        shadowOf(app).clearNextStartedActivities()
        click(activity, R.id.layout_setting_check_version)
        assertEquals(market, nextView())
        click(activity, R.id.layout_setting_privacy)
        assertEquals("https://policies.example/privacy", nextView())
        click(activity, R.id.layout_setting_term)
        assertEquals("https://policies.example/terms", nextView())
        click(activity, R.id.layout_setting_rate)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        click(activity, R.id.layout_setting_premium)
        // Only the class name prefix is checked, because the remote config decides which premium
        // variant opens.
        assertTrue(pumpUntil { activity.top.javaClass.simpleName.startsWith("Premium") })
    }

    @Test
    fun feedbackStoresTheFlagSaveFragmentReads() {
        val activity = openApp(SettingFragment::class.java, route = "setting")
        click(activity, R.id.layout_setting_feedback)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Choosing the second item in the list must store true under "feedback".
        shadowOf(dialog).clickOnItem(1)
        assertTrue(SharePreferencesUtils.getInstance(app).getBoolean("feedback", false))
    }

    @Test
    fun theUpdateDialogShowsForItsEventAndBackGoesHome() {
        // Opening with this event shows the update dialog straight away.
        val activity = openApp(SettingFragment::class.java, event = "Setting_dialogcheckupdate")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        shadowOf(app).clearNextStartedActivities()
        dialog.findViewById<View>(R.id.btn_dialog_no_rewarded_try).performClick()
        assertEquals(market, nextView())
        activity.onBackPressed()
        assertTrue(pumpUntil { activity.top is HomeFragment })
        // Going back clears the event.
        assertEquals("", AppConst.event)
    }

    @Test
    fun theStoreListsTheAppsAndATapOpensItsMarketPage() {
        val activity = openApp(StoreFragment::class.java, route = "moreapp")
        val list = activity.findViewById<RecyclerView>(R.id.rv_store)
        assertEquals(6, list.adapter!!.itemCount)
        // A fixed wait lets the list lay out before its first view holder is read.
        pumpUntil(200) { false }
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Reverse Video", first.findViewById<TextView>(R.id.tv_app_name).text)
        shadowOf(app).clearNextStartedActivities()
        first.findViewById<View>(R.id.btn_app_install).performClick()
        // The install button opens the market page of that row's app.
        assertEquals("market://details?id=com.example.rewind.reverse.video.magic", nextView())
    }
}

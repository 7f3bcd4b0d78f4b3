/*
 * Exercises the GIF editor and the themes, transitions, stickers and overlays it uses, from the
 * home gift dialog through to export. Most tests reach GifFragment through editor(), which writes
 * two photo files and starts the editor on them from home. pumpUntil polls until a screen or a
 * download result appears. setUp starts the content server, resets app state and deletes the JSON
 * and temp music folders, so no test finds files another test downloaded. Themes arrive as zip
 * files to unpack, and transitions as JSON or zip files, all from ContentServer URLs.
 */
package com.syneno.slideshow.fragment.gif

import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.customView.gifTimeLine.GifTimeLineView
import com.syneno.slideshow.fragment.background.BackgroundFragment
import com.syneno.slideshow.fragment.home.HomeFragment
import com.syneno.slideshow.fragment.premium.PremiumFragment
import com.syneno.slideshow.fragment.save.SaveFragment
import com.syneno.slideshow.imagetovideo.GlobalDef
import com.syneno.slideshow.imagetovideo.Transition
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.GifTheme
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.models.ItemRewardModel
import com.syneno.slideshow.network.pumpUntil
import com.syneno.slideshow.network.releaseApp
import com.syneno.slideshow.network.resetAppState
import com.syneno.slideshow.network.startStandIn
import com.syneno.slideshow.utils.GifThemeUtils
import com.syneno.slideshow.utils.LocalService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowToast
import standin.ContentServer

@RunWith(RobolectricTestRunner::class)
class GifTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read each time from the controller's current activity; it throws when the stack is empty.
     */
    private val top get() = controller.get().topFragment as Fragment

    @Before
    fun setUp() {
        startStandIn()
        resetAppState()
        // FOLDER_JSON is where transition files land, as the Fade.json check shows, so clearing it
        // forces a fresh download.
        listOf(AppConst.FOLDER_JSON, AppConst.FOLDER_TEMP_MUSIC).forEach { File(it).deleteRecursively() }
    }

    @After
    fun tearDown() = releaseApp()

    private fun home(): HomeFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Allows up to 20 s, because the splash screens and remote config come before home.
        assertTrue(pumpUntil(20_000) { controller.get().topFragment is HomeFragment })
        return top as HomeFragment
    }

    /** The GIF editor on two 3 s photos, as the photo picker in GIF mode opens it. */
    private fun editor(): GifFragment {
        // Written under cacheDir, so every run gets the same two paths; only the paths are handed
        // to GifFragment.
        val photos = (1..2).map { File(app.cacheDir, "photo$it.png").apply { writeBytes(byteArrayOf(1)) }.path }
        val gif = GifFragment(ArrayList(photos))
        home().start(gif)
        // view != null is also needed, because the editor's controls are looked up from its view
        // right afterwards.
        assertTrue(pumpUntil { top === gif && gif.view != null })
        return gif
    }

    /** Stops the playing preview at 0 s, where new overlays then start. */
    private fun GifFragment.stopAtStart() {
        // myVideoPlayer must exist, so call this only after editor() has returned.
        myVideoPlayer!!.pausePreview()
        myVideoPlayer!!.seekVideoToSecond(0f)
    }

    private fun GifFragment.menu(id: Int) {
        // Setting selectedItemId runs the same selection listener as tapping that item.
        requireView().findViewById<BottomNavigationView>(R.id.bottom_main_edit).selectedItemId = id
    }

    private fun clickRow(recycler: RecyclerView, position: Int) {
        // Rows are bound only after layout, so this waits for the holder before clicking.
        assertTrue(pumpUntil { recycler.findViewHolderForAdapterPosition(position) != null })
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun theGiftOpensTheGifEditorWithItsItemUnlockedAndAppliedAndExportRendersIt() {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        (1..2).forEach {
            val uri = app.contentResolver.insert(images, ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "shot$it.png") })!!
            app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
                .use { c -> c.moveToFirst(); File(c.getString(0)).apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(1)) }
        }
        val home = home()
        // "Later" closes the gift; it is opened again until it gives the theme
        var dialog: Dialog? = null
        // At most 31 draws. With i > 0, the first draw always goes through Later whatever it is,
        // and the loop stops at the first later draw that is Heart.
        for (i in 0..30) {
            home.requireView().findViewById<View>(R.id.btn_home_gif).performClick()
            // Waits until the gift dialog shows its result panel.
            assertTrue(pumpUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.layout_random_result)?.visibility == View.VISIBLE })
            dialog = ShadowDialog.getLatestDialog()
            val name = dialog.findViewById<TextView>(R.id.txt_random_name).text.toString()
            assertTrue(name, name in listOf("Heart", "Fade", "Bars"))
            if (i > 0 && name == "Heart") break
            dialog.findViewById<View>(R.id.btn_random_later).performClick()
            assertFalse(dialog.isShowing)
        }
        // the stand-in's themes are free: this gift is made a pro one
        val use = dialog!!.findViewById<View>(R.id.btn_random_use)
        (use.tag as ItemRewardModel).gifTheme!!.isPro = true
        use.performClick()
        assertTrue(pumpUntil { top is BackgroundFragment && top.view != null })
        val picker = top.requireView()
        ShadowToast.reset()
        // Next with no photos chosen only shows the pick-photos toast.
        picker.findViewById<View>(R.id.btn_background_next).performClick()
        assertEquals(app.getString(R.string.editor_pick_photos), ShadowToast.getTextOfLatestToast())
        (0..1).forEach { clickRow(picker.findViewById(R.id.rcv_photos), it) }
        picker.findViewById<View>(R.id.btn_background_next).performClick()

        assertTrue(pumpUntil { top is GifFragment })
        val gif = top as GifFragment
        val maker = gif.mVideoMaker!!
        // Both the applied theme and isAudioVideo must be set before the checks below.
        assertTrue(pumpUntil(20_000) { maker.theme != null && gif.isAudioVideo })
        assertEquals("Heart", maker.theme!!.name)
        assertTrue(File(maker.theme!!.themePath, "frame_0.png").exists())
        assertTrue(File(maker.listTransitionModel[0]!!.path).exists())
        assertEquals("Silence", maker.song!!.songTitle)
        // Still on the editor: the gifted pro theme did not send the user to PremiumFragment.
        assertTrue(top === gif)
        // another pro item still asks for premium, each time
        gif.menu(R.id.gif_menu_transition)
        // Runs twice to show a refusal is not remembered: each tap on pro row 3 opens
        // PremiumFragment, and pop returns to the same editor.
        repeat(2) {
            clickRow(gif.requireView().findViewById(R.id.rcv_gif_transition), 3)
            assertTrue(pumpUntil { top is PremiumFragment })
            (top as PremiumFragment).pop()
            assertTrue(pumpUntil { top === gif })
        }

        gif.stopAtStart()
        gif.myStickerController!!.addOverlay(null, "Hi")
        // The service built here is handed to bindService for LocalService, so export's bind
        // reaches it inside the test.
        val service = Robolectric.buildService(LocalService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LocalService::class.java), service.onBind(Intent(app, LocalService::class.java))
        )
        gif.requireView().findViewById<View>(R.id.btn_gif_export).performClick()
        assertTrue(pumpUntil(20_000) { top is SaveFragment })
        // The newest file in FOLDER_Video holds the export's text. It must name the theme and
        // place the overlay from 0 ms for 3000 ms, one photo's length.
        val plan = File(AppConst.FOLDER_Video).listFiles()!!.maxByOrNull { it.lastModified() }!!.readText()
        assertTrue(plan, plan.contains("theme=Heart") && plan.contains("overlay ${maker.listOverlay[0].id} from 0ms for 3000ms"))
    }

    @Test
    fun aThemeDownloadsUnzipsAndAppliesWithItsTransitionAndSong() {
        val gif = editor()
        gif.menu(R.id.gif_menu_theme)
        clickRow(gif.requireView().findViewById(R.id.rcv_gif_theme), 1)
        val maker = gif.mVideoMaker!!
        assertTrue(pumpUntil(20_000) { maker.theme != null && gif.isAudioVideo })
        assertEquals("Heart", maker.theme!!.name)
        assertTrue(File(maker.theme!!.themePath, "frame_0.png").exists())
        // The theme brings its own transition, Fade, as the only entry.
        assertEquals(listOf("Fade"), maker.listTransitionModel.map { it?.displayName })
        assertTrue(File(maker.listTransitionModel[0]!!.path).exists())
        assertEquals("Silence", maker.song!!.songTitle)

        gif.requireView().findViewById<View>(R.id.btn_edit_cancel).performClick()
        // Cancel removes the applied theme again.
        assertNull(maker.theme)
    }

    @Test
    fun aTransitionDownloadsAndAPaidOneWaitsForPremium() {
        val gif = editor()
        gif.menu(R.id.gif_menu_transition)
        val list = gif.requireView().findViewById<RecyclerView>(R.id.rcv_gif_transition)
        clickRow(list, 2)
        val maker = gif.mVideoMaker!!
        // Row 2 is the free Fade transition. localFile turns true once its JSON is saved under
        // FOLDER_JSON.
        assertTrue(pumpUntil { maker.listTransitionModel[0]?.localFile == true })
        assertEquals(AppConst.FOLDER_JSON + "Fade.json", maker.listTransitionModel[0]!!.path)
        assertTrue(File(AppConst.FOLDER_JSON + "Fade.json").exists())

        clickRow(list, 3)
        assertTrue(pumpUntil { top is PremiumFragment })
        // The paid row opened PremiumFragment and left the applied Fade in place.
        assertEquals("Fade", maker.listTransitionModel[0]!!.displayName)
    }

    @Test
    fun aThemeWithAZipTransitionIsDoneOnlyOnceItIsUnpacked() {
        home()
        // Built by hand with a zip URL, so the theme's transition has to be unpacked as well.
        val bars = GifTransition("212", "Bars", "21", 0, false, true, Transition.DRAW).apply {
            image = "https://${ContentServer.host}/files/transition/bars.zip"
            fileName = "Bars"
        }
        val theme = GifTheme().apply {
            id = "311"
            name = "Heart"
            otherFile = "https://${ContentServer.host}/files/theme/heart.zip"
            gifTransition = bars
        }
        var done: GifTheme? = null
        GifThemeUtils().downLoadTheme(theme, object : GifThemeUtils.DownLoadCallback {
            override fun complete(gif: GifTheme) {
                done = gif
            }
        })
        // complete must not arrive before the transition zip is unpacked: both the mask and a
        // theme frame are checked right after it.
        assertTrue(pumpUntil(20_000) { done != null })
        val tran = done!!.gifTransition
        assertTrue(tran.localFile)
        assertTrue(File(tran.path, "bars/mask_0.png").exists())
        assertTrue(File(GlobalDef.PATH_FOLDER_EXTRACT_THEMES + "/Heart/frame_1.png").exists())
    }

    @Test
    fun anErrorReplyKeepsTheCachedThemesAndAFailedPartKeepsTheThemeToDownload() {
        // Seeds the cache under key 999. getTheme, answered with an error, must return this cached
        // list and leave it stored.
        Hawk.put("999", arrayListOf(GifTheme().apply { name = "Heart" }))
        var themes: List<GifTheme>? = null
        GifThemeUtils().getTheme("999", null, null) { themes = it }
        assertTrue(pumpUntil { themes != null })
        assertEquals(listOf("Heart"), themes!!.map { it.name })
        assertEquals(listOf("Heart"), Hawk.get<ArrayList<GifTheme>>("999").map { it.name })

        // the theme's zip arrives, its transition does not
        home()
        // Deleting any earlier zip makes the theme download again.
        File(GlobalDef.DEFAULT_FOLDER_OUTPUT_ZIP + "Heart.zip").delete()
        val theme = GifTheme().apply {
            name = "Heart"
            otherFile = "https://${ContentServer.host}/files/theme/heart.zip"
            // This transition file cannot be downloaded, so that part of the theme fails.
            gifTransition = GifTransition("299", "Gone", "21", 0, false, false, Transition.IMAGE).apply {
                image = "https://${ContentServer.host}/files/transition/gone.json"
                fileName = "gone.json"
            }
        }
        var failed = false
        GifThemeUtils().downLoadTheme(theme, object : GifThemeUtils.DownLoadCallback {
            override fun error() {
                failed = true
            }
        })
        // error fires while themePath is already set from the unpacked zip. localFile stays false,
        // so the theme still counts as not downloaded.
        assertTrue(pumpUntil(20_000) { failed && theme.themePath != null })
        assertFalse(theme.localFile)
    }

    @Test
    fun aStickerIsAddedOnceEachCategoryIsOneTab() {
        val gif = editor()
        gif.stopAtStart()
        gif.menu(R.id.gif_menu_sticker)
        // Two categories give two pager pages.
        assertEquals(listOf("Heart", "Crown"), gif.listCategorySticker.map { it.name })
        val pager = gif.requireView().findViewById<ViewPager>(R.id.viewpager_sticker)
        assertEquals(2, pager.adapter!!.count)
        // Waits for the first sticker of the first tab to bind.
        assertTrue(pumpUntil { pager.findViewById<RecyclerView>(R.id.recycle_sticker)?.findViewHolderForAdapterPosition(0) != null })
        pager.findViewById<RecyclerView>(R.id.recycle_sticker).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val overlay = gif.mVideoMaker!!.listOverlay.single()
        // Added at the stopped 0 s position and lasting 3000 ms, one photo's length.
        assertEquals(0, overlay.start)
        assertEquals(3000, overlay.duration)
        gif.requireView().findViewById<View>(R.id.btn_sticker_done).performClick()
        // Done brings back the clip editing panel.
        assertEquals(View.VISIBLE, gif.requireView().findViewById<View>(R.id.layout_edit_clip).visibility)
    }

    @Test
    fun theTimelineTrimsAnOverlayWithinTheVideosLength() {
        val gif = editor()
        gif.stopAtStart()
        gif.myStickerController!!.addOverlay(null, "Hi")
        val overlay = gif.mVideoMaker!!.listOverlay.single()
        val timeline = gif.requireView().findViewById<GifTimeLineView>(R.id.gif_timeline_view)
        // Touches are placed at the screen's horizontal middle plus the time in seconds times
        // secondToPixel, 40 dp down, which is where this test expects the overlay's handles.
        val px = timeline.secondToPixel.toFloat()
        val zero = PhotorTool.getDisplayInfo().widthPixels / 2f
        val y = PhotorTool.convertDpToPixel(40f, app)
        // Down at fromMs, one move per toMs sharing the same down time, then up at the last toMs.
        fun drag(fromMs: Int, vararg toMs: Int) {
            val t = SystemClock.uptimeMillis()
            timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, zero + fromMs / 1000f * px, y, 0))
            toMs.forEach { timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, zero + it / 1000f * px, y, 0)) }
            timeline.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, zero + toMs.last() / 1000f * px, y, 0))
        }
        // the right handle may not pass the end of the 6 s video
        drag(3000, 8000)
        // 8000 is past the 6000 ms video, so the drag is refused and the length stays at 3000.
        assertEquals(3000, overlay.duration)
        drag(3000, 6000)
        assertEquals(6000, overlay.duration)
        // the left handle, moved twice in one drag, measures from where it was picked up
        drag(0, 3000, 4000)
        // Moves to 3000 and then 4000 are both measured from 0, so the start ends at 4000 while
        // the end stays at 6000, giving 2000.
        assertEquals(4000, overlay.start)
        assertEquals(2000, overlay.duration)
        // a cancelled drag leaves no handle behind for a later touch elsewhere
        SystemClock.uptimeMillis().let { t ->
            timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, zero + 6 * px, y, 0))
            timeline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, zero + 6 * px, y, 0))
        }
        // After the cancel, this drag starting at 1000 ms touches no handle, so the duration stays
        // 2000.
        drag(1000, 500)
        assertEquals(2000, overlay.duration)
        // the height is the size the parent gives, without its mode
        timeline.measure(0, View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST))
        // 200 with AT_MOST gives exactly 200, with no state bits.
        assertEquals(200, timeline.measuredHeightAndState)

        // one second per photo: the overlay is pulled back inside the 2 s video
        gif.menu(R.id.gif_menu_timer)
        gif.requireView().findViewById<android.widget.SeekBar>(R.id.seek_timer).let {
            it.progress = 0
            // Progress 0, reported as coming from the user, sets the shortest time per photo.
            shadowOf(it).onSeekBarChangeListener.onProgressChanged(it, 0, true)
        }
        assertEquals(0, overlay.start)
        // The overlay is pulled from 4000..6000 back to 0 with 1950 ms, ending 50 ms before the
        // 2000 ms video ends.
        assertEquals(1950, overlay.duration)
    }
}

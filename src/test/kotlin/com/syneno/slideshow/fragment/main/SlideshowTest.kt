/*
 * Drives the slideshow app end to end under Robolectric. Each test builds MainActivity, walks from
 * the home screen into the photo picker, the editor or the save screen, taps rows and buttons
 * through real views, and pumps the main looper until the expected fragment or state appears. The
 * helpers build on each other: home() sets up the activity, editor() starts a MainFragment from it
 * over three cache photos, and menu, list, click and shown address that editor's views. setUp
 * resets app state and empties the filter and video folders before every test, so downloads and
 * exports start from empty disks. Filters, themes and transitions come from ContentServer, which
 * some tests shut down to reach the failure paths.
 */
package com.syneno.slideshow.fragment.main

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.halilibo.bvpkotlin.BetterVideoPlayer
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.customView.timeLine.TestView
import com.syneno.slideshow.fragment.MySupportFragment
import com.syneno.slideshow.fragment.background.BackgroundFragment
import com.syneno.slideshow.fragment.gallery.GalleryFragment
import com.syneno.slideshow.fragment.home.HomeFragment
import com.syneno.slideshow.fragment.music.MusicFragment
import com.syneno.slideshow.fragment.premium.PremiumFragment
import com.syneno.slideshow.fragment.render.RenderFragment
import com.syneno.slideshow.fragment.save.SaveFragment
import com.syneno.slideshow.models.FilterModel
import com.syneno.slideshow.models.LocalSong
import com.syneno.slideshow.network.pumpUntil
import com.syneno.slideshow.network.releaseApp
import com.syneno.slideshow.network.resetAppState
import com.syneno.slideshow.network.startStandIn
import com.syneno.slideshow.utils.LocalService
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class SlideshowTest {
    /**
     * The Robolectric application, used for the content resolver, the cache dir, strings and the
     * shadow that records started activities and service bindings.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Assigned by home() or directly in a test; reading top before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter rather than a stored value, so each read inside a pumpUntil predicate sees the
     * fragment that is on top at that moment.
     */
    private val top get() = controller.get().topFragment as Fragment
    /**
     * Created on first read as three one-byte files. They exist on disk but hold no image data. At
     * the default 3 s per slide they give a 9 s video, and the clip-time test reaches 5 + 3 + 3 =
     * 11 s.
     */
    private val photos by lazy { (1..3).map { File(app.cacheDir, "photo$it.jpg").apply { writeBytes(byteArrayOf(1)) }.path } }

    @Before
    fun setUp() {
        // The server starts before the reset, and the folder deletes run after it, so every test
        // begins with no downloaded filter and no exported video.
        startStandIn()
        resetAppState()
        // Later assertions count files in FOLDER_Video (single, isNullOrEmpty) and check for
        // filter files, so output left by an earlier test would break them.
        listOf(AppConst.FOLDER_FILTER, AppConst.FOLDER_Video).forEach { File(it).deleteRecursively() }
    }

    @After
    fun tearDown() = releaseApp()

    private fun home(): HomeFragment {
        // setup() takes the activity through create, start and resume before the wait begins.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Gets a 20 s limit instead of the default, since the first screen has to appear from a
        // cold activity.
        assertTrue(pumpUntil(20_000) { top is HomeFragment })
        return top as HomeFragment
    }

    private fun editor(): MainFragment {
        // The editor gets its own ArrayList copy of the paths, so nothing it does can change the
        // shared photos list.
        val editor = MainFragment(ArrayList(photos))
        home().start(editor)
        // Waits for both identity and a view, because start() only queues the fragment and the
        // helpers below call requireView().
        assertTrue(pumpUntil { top === editor && editor.view != null })
        return editor
    }

    private fun clickRow(recycler: RecyclerView, position: Int) {
        // findViewHolderForAdapterPosition returns null until the row has been bound and laid out,
        // so the click waits for that first.
        assertTrue(pumpUntil { recycler.findViewHolderForAdapterPosition(position) != null })
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Menu positions, as the panel test lists them: 0 theme, 1 transition, 2 music, 3 filter, 4
     * watermark, 5 ratio, 6 clip editing, 7 image position.
     */
    private fun MainFragment.menu(position: Int) = clickRow(requireView().findViewById(R.id.recycle_main_edit), position)

    /** Opens a panel from the menu and waits for its list to load [count] rows. */
    private fun MainFragment.list(position: Int, id: Int, count: Int): RecyclerView {
        menu(position)
        // Only returns once the adapter reports exactly count rows. For the filter panel that is
        // 2: row 0 is the "none" filter and row 1 is Sunny.
        return requireView().findViewById<RecyclerView>(id).also { list -> assertTrue(pumpUntil { list.adapter?.itemCount == count }) }
    }

    private fun MainFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    /**
     * Checks only the view's own visibility flag, not whether its parents are shown.
     */
    private fun MainFragment.shown(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Sends a down and then an up at (1, 1), for views that react to raw touches rather than to
     * performClick.
     */
    private fun touch(view: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0))
    }

    /**
     * Creates LocalService in-process and registers its binder, so the app's bindService to that
     * component connects to this instance; the render test calls it again before its second
     * export.
     */
    private fun bindRenderService() {
        val intent = Intent(app, LocalService::class.java)
        val binder = Robolectric.buildService(LocalService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocalService::class.java), binder)
    }

    @Test
    fun pickingPhotosOpensTheEditorWithThemInTheOrderPicked() {
        // Without these grants the picker could not read the MediaStore images inserted below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = home()
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        (1..3).forEach {
            // Inserts three images with only a name and MIME type; the resolver fills in the DATA
            // path that is read back below.
            app.contentResolver.insert(images, ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "shot$it.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            })
        }
        // Reads the paths newest first, which the test takes to be the grid order, so shown[i] is
        // the photo in grid row i.
        val shown = app.contentResolver.query(images, arrayOf(MediaStore.Images.Media.DATA), null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")!!
            .use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        home.requireView().findViewById<View>(R.id.layout_home_slide_show).performClick()
        assertTrue(pumpUntil { top is BackgroundFragment && top.view != null })
        val picker = top.requireView()
        val grid = picker.findViewById<RecyclerView>(R.id.rcv_photos)
        // Next with nothing selected leaves the picker on top, as the following assert checks.
        picker.findViewById<View>(R.id.btn_background_next).performClick()
        assertTrue(top is BackgroundFragment)

        clickRow(grid, 2)
        clickRow(grid, 0)
        // Rows 2 and then 0 are picked, so the counter reads "2 selected" and the editor must
        // receive them in tap order, not grid order.
        assertEquals("2 selected", picker.findViewById<TextView>(R.id.txt_selected_count).text.toString())
        picker.findViewById<View>(R.id.btn_background_next).performClick()
        assertTrue(pumpUntil { top is MainFragment && top.view != null })
        val editor = top as MainFragment
        assertEquals(listOf(shown[2], shown[0]), editor.mVideoMaker!!.listImageModel.map { it.path })
        // Two photos at the default 3 s each make 6 s.
        assertEquals(6f, editor.mVideoMaker!!.totalDuration)
    }

    @Test
    fun eachMenuButtonOpensItsPanelAndBackClosesIt() {
        val editor = editor()
        // A 0 stands for the music slot, which opens a separate screen instead of an inline panel.
        val panels = listOf(
            R.id.layout_theme_new, R.id.layout_transition_new, 0, R.id.layout_filter, R.id.layout_watermark,
            R.id.layout_ratio_2, R.id.layout_edit_clip, R.id.layout_position_image
        )
        panels.forEachIndexed { i, panel ->
            editor.menu(i)
            if (panel == 0) {
                // without a song, Music opens the song picker
                assertTrue(pumpUntil { top is MusicFragment })
                controller.get().onBackPressed()
                assertTrue(pumpUntil { top === editor })
                return@forEachIndexed
            }
            // The resource entry name is the failure message, so a failing run names the panel
            // that did not open.
            assertTrue(editor.resources.getResourceEntryName(panel), editor.shown(panel))
            // While a panel is open the menu row is hidden; Back must hide the panel and bring the
            // menu back.
            assertFalse(editor.shown(R.id.recycle_main_edit))
            controller.get().onBackPressed()
            assertFalse(editor.shown(panel))
            assertTrue(editor.shown(R.id.recycle_main_edit))
        }
        assertTrue(top === editor)
    }

    @Test
    fun aNotificationEventOpensTheEditorOnItsPanel() {
        // The EXTRA_EVENT extra takes the app from home straight into the editor with the
        // watermark panel open.
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_EVENT, "Slideshow_Watermark")
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        assertTrue(pumpUntil(20_000) { (top as? MainFragment)?.view?.findViewById<View>(R.id.layout_watermark)?.isShown == true })
        // Once handled, the pending event is cleared to an empty string.
        assertEquals("", AppConst.event)
    }

    @Test
    fun aFilterDownloadsFromTheServerAppliesAndCancelGoesBackToTheLastDone() {
        val editor = editor()
        // Filter is menu item 3, and its first category loads two rows.
        val list = editor.list(3, R.id.recycleFilter, 2)
        clickRow(list, 1)
        val maker = editor.mVideoMaker!!
        // Picking Sunny downloads its .acv file first; the wait ends only once currentFilter
        // points at a file that exists.
        assertTrue(pumpUntil { maker.currentFilter?.path?.let { File(it).exists() } == true })
        assertEquals("Sunny", maker.currentFilter!!.displayName)
        val served = javaClass.classLoader!!.getResourceAsStream("server/files/filter/sunny.acv")!!.readBytes()
        // The saved file must match byte for byte the test resource the server serves for this
        // filter.
        assertArrayEquals(served, File(AppConst.FOLDER_FILTER + "Sunny.acv").readBytes())
        editor.click(R.id.btn_done_filter)
        assertFalse(editor.shown(R.id.layout_filter))

        editor.menu(3)
        // taps closer than 500 ms apart are ignored
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        clickRow(list, 0)
        // Row 0 is the "none" filter, applied at once with no download.
        assertEquals("none", maker.currentFilter!!.id)
        editor.click(R.id.btn_cancel_filter)
        // Cancel restores the filter last confirmed with Done (Sunny), not the "none" picked in
        // between.
        assertEquals("Sunny", maker.currentFilter!!.displayName)
        assertTrue(editor.shown(R.id.recycle_main_edit))
    }

    @Test
    fun aFailedFilterDownloadSaysSoAndLeavesTheFilterToDownload() {
        val editor = editor()
        val list = editor.list(3, R.id.recycleFilter, 2)
        // The server stops after the list has loaded, so only the filter file download fails.
        ContentServer.shutdown()
        clickRow(list, 1)
        assertTrue(pumpUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.please_connect) })
        // The Sunny row stays marked as not local, so a later tap tries to fetch it again.
        assertFalse(editor.mapListFilter[editor.currentCategoryFilterId]!![1].localFile)
        assertEquals("none", editor.currentFilter.id)
        // with its file on disk by now, the next tap applies it
        File(AppConst.FOLDER_FILTER + "Sunny.acv").apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(1))
        // Moves past the 500 ms tap debounce before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        clickRow(list, 1)
        assertEquals("Sunny", editor.mVideoMaker!!.currentFilter!!.displayName)
    }

    @Test
    fun aFilterListKeepsItsOfflineCopyOnAnError() {
        val editor = editor()
        val list = editor.list(3, R.id.recycleFilter, 2)
        // the server answers an error for this category: its offline copy is used and kept
        val sunny = editor.mapListFilter["131"]!![1]
        Hawk.put("132", arrayListOf(sunny))
        // Starts as null so the wait below ends on the callback itself, even if that callback
        // delivered an empty list.
        var got: List<FilterModel>? = null
        editor.getFilter("132") { got = it }
        assertTrue(pumpUntil { got != null })
        assertEquals(listOf(sunny.id), got!!.map { it.id })
        assertEquals(listOf(sunny.id), Hawk.get<ArrayList<FilterModel>>("132").map { it.id })
    }

    @Test
    fun answersThatArriveAfterTheEditorClosedAreDropped() {
        // the filter categories
        editor().menu(3)
        // The activity is torn down right after asking for the categories, so their answer arrives
        // after the editor is gone.
        controller.pause().stop().destroy()
        // The false predicate just pumps for the full 2 s and the result is ignored; any late
        // answer is handled during that time.
        pumpUntil(2_000) { false }
        // a filter file and a filter list
        val editor = editor()
        val list = editor.list(3, R.id.recycleFilter, 2)
        val sunny = editor.mapListFilter[editor.currentCategoryFilterId]!![1]
        clickRow(list, 1)
        // Clearing the map and fetching again, then destroying, leaves one file download and one
        // list request outstanding for the destroyed editor.
        editor.mapListFilter.clear()
        editor.getListFilter(editor.currentCategoryFilterId)
        controller.pause().stop().destroy()
        // Waits until both have been handled after the destroy: the download has set sunny.path
        // and the list request has refilled mapListFilter.
        assertTrue(pumpUntil { sunny.path != null && editor.mapListFilter.isNotEmpty() })
    }

    @Test
    fun themesTransitionsAndSlideTimesChangeTheMaker() {
        val editor = editor()
        val maker = editor.mVideoMaker!!
        val themes = editor.list(0, R.id.mRecyclerTheme, 2)
        clickRow(themes, 1)
        // the theme comes with its files, its transition's file and its song
        assertTrue(pumpUntil(20_000) { maker.theme != null && editor.hasAudio })
        assertEquals("Heart", maker.theme!!.name)
        assertTrue(File(maker.theme!!.themePath, "frame_0.png").exists())
        // Three slides have two gaps, so there is one transition per gap.
        assertEquals(listOf("Fade", "Fade"), maker.listTransitionModel.map { it?.displayName })
        assertTrue(File(maker.listTransitionModel[0]!!.path).exists())
        assertEquals("Silence", maker.song!!.songTitle)
        editor.click(R.id.btn_done_theme)

        // a pro transition waits for premium; a free one is fetched and goes between every two slides
        val transitions = editor.list(1, R.id.rcv_transition, 4)
        // Row 3 is a pro transition and opens PremiumFragment instead of applying; pop() returns
        // to the editor.
        clickRow(transitions, 3)
        assertTrue(pumpUntil { top is PremiumFragment })
        (top as MySupportFragment).pop()
        assertTrue(pumpUntil { top === editor })
        val themeFade = maker.listTransitionModel[0]
        // Deleting the theme's Fade file forces the next pick of Fade (row 2) to download again,
        // which the identity check below detects.
        File(themeFade!!.path).delete()
        clickRow(transitions, 2)
        assertTrue(pumpUntil { maker.listTransitionModel[0] !== themeFade })
        assertTrue(maker.listTransitionModel.all { File(it!!.path).exists() })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        clickRow(transitions, 0)
        // Row 0 ("none") clears both gaps.
        assertEquals(listOf(null, null), maker.listTransitionModel)
        editor.click(R.id.btn_done_transition)

        // the clip timeline: a transition for one gap, then a slide's time
        editor.menu(6)
        val timeline = editor.requireView().findViewById<TestView>(R.id.timeline_view)
        assertTrue(pumpUntil { timeline.width > 0 })
        // Treats getScrollByPercent(1f) as the pixel length of the whole 9 s timeline. At 900 px
        // that is 100 px per second.
        val secondToPixel = timeline.getScrollByPercent(1f) / 9f
        // The x of the second gap, 6 s in after two 3 s slides, with the timeline start at width/2
        // minus half its length. With width 1080 and length 900: 540 − 450 + 600 = 690.
        val gapX = timeline.width / 2f - timeline.getScrollByPercent(1f) / 2f + 6 * secondToPixel
        // Only an up event is sent; the timeline picks the gap under it on release.
        timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, gapX, 10f, 0))
        assertTrue(editor.shown(R.id.layout_clip_transition))
        val clipTransitions = editor.requireView().findViewById<RecyclerView>(R.id.rcv_clip_transition)
        assertTrue(pumpUntil { clipTransitions.adapter?.itemCount == 4 })
        clickRow(clipTransitions, 2)
        editor.click(R.id.btn_apply_tran)
        // Only the second gap receives Fade; the first stays empty.
        assertEquals(listOf(null, "Fade"), maker.listTransitionModel.map { it?.displayName })
        assertEquals(listOf(false, true), timeline.listTransition.map { it.hasTransition })

        // Uses raw touches because this back view does not react to performClick.
        touch(editor.requireView().findViewById(R.id.imgBackTransition))
        assertTrue(editor.shown(R.id.layout_edit_time))
        // the slide under the play head (the start) gets 5 s
        editor.myVideoPlayer!!.pausePreview()
        editor.myVideoPlayer!!.seekVideoToSecond(0f)
        editor.click(R.id.btn_adjust_time)
        assertTrue(editor.shown(R.id.layout_adjust_time))
        // Child 5 of the adjust row is the 5 s option.
        val fiveSeconds = editor.requireView().findViewById<ViewGroup>(R.id.layout_adjust_time).getChildAt(5)
        fiveSeconds.performClick()
        // The first slide goes from 3 to 5 s: 5 + 3 + 3 = 11.
        assertEquals(listOf(5, 3, 3), maker.listImageModel.map { it.duration })
        assertEquals(11f, maker.totalDuration)
    }

    @Test
    fun withTheServerStoppedAPickShowsTheConnectMessageAndAppliesNothing() {
        val editor = editor()
        val maker = editor.mVideoMaker!!
        // Both lists load while the server is still up; only the picks afterwards fail.
        val themes = editor.list(0, R.id.mRecyclerTheme, 2)
        editor.click(R.id.btn_done_theme)
        val transitions = editor.list(1, R.id.rcv_transition, 4)
        ContentServer.shutdown()
        val connect = app.getString(R.string.please_connect)
        clickRow(transitions, 2)
        assertTrue(pumpUntil { ShadowToast.getTextOfLatestToast() == connect })
        editor.click(R.id.btn_done_transition)
        // Clears the toast from the transition pick so the next wait must see a new one caused by
        // the theme pick.
        ShadowToast.reset()
        editor.menu(0)
        clickRow(themes, 1)
        assertTrue(pumpUntil { ShadowToast.getTextOfLatestToast() == connect })
        assertEquals(null, maker.theme)
        assertEquals(listOf(null, null), maker.listTransitionModel)
        // The failed theme left no song behind either.
        assertFalse(editor.hasAudio)
    }

    @Test
    fun aSongGoesThroughTheCutTutorialOnceThenStraightToTheCutPanel() {
        val editor = editor()
        val maker = editor.mVideoMaker!!
        val song = File(app.cacheDir, "song.mp3").apply { writeBytes(byteArrayOf(1)) }.path
        // A one-byte file stands in for a 30 s song.
        editor.addMusic(LocalSong("Song", 30, song))
        assertTrue(editor.shown(R.id.layoutTutorial))
        // Three taps step through the cut tutorial and close it.
        repeat(3) { editor.click(R.id.clTutorial) }
        assertFalse(editor.shown(R.id.layoutTutorial))
        assertTrue(editor.shown(R.id.layout_cut_music_new))
        // the song is longer than the 9 s video: it is cut to the video and does not loop
        assertEquals(9, maker.musicDuration)
        assertEquals(song, maker.audioPath)
        assertEquals(song, editor.myVideoPlayer!!.mCurrentSongPath)
        assertTrue(editor.hasAudio)

        editor.removeMusic()
        assertEquals(null, maker.song)
        editor.addMusic(LocalSong("Short", 4, song))
        // The tutorial is shown only once; the second song goes straight to the cut panel.
        assertFalse(editor.shown(R.id.layoutTutorial))
        // A 4 s song is shorter than the 9 s video, so its own length is kept.
        assertEquals(4, maker.musicDuration)
    }

    @Test
    fun cancelStopsTheRenderAndAnExportReachesSaveWithTheFile() {
        val editor = editor()
        bindRenderService()
        editor.click(R.id.btn_export)
        assertTrue(pumpUntil { top is RenderFragment })
        val render = top.requireView()
        // Waits until the percentage has moved off 0%, so the cancel hits a render that is
        // running.
        assertTrue(pumpUntil { render.findViewById<TextView>(R.id.txt_percent).text != "0%" })
        render.findViewById<View>(R.id.btn_cancel_render).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(pumpUntil { top === editor })
        // Pumps 3 s more to catch a render that would still finish and move on to the save screen
        // after the cancel.
        pumpUntil(3_000) { top !== editor }
        assertTrue(top === editor)
        // No partial video is left in the folder.
        assertTrue(File(AppConst.FOLDER_Video).listFiles().isNullOrEmpty())

        bindRenderService()
        editor.click(R.id.btn_export)
        assertTrue(pumpUntil { top is SaveFragment && top.view != null })
        // single() also checks that exactly one video was written.
        val video = File(AppConst.FOLDER_Video).listFiles()!!.single()
        // The name is "Video_" plus 8 digits, an underscore, 6 digits and ".mp4".
        assertTrue(video.name.matches(Regex("Video_\\d{8}_\\d{6}\\.mp4")))
        val plan = video.readLines()
        // Read as text, the file holds one "image <path> 3s transition=none" line per photo, in
        // photo order.
        assertEquals(photos.map { "image $it 3s transition=none" }, plan.filter { it.startsWith("image") })
        // The save screen plays the exported file.
        assertEquals(android.net.Uri.fromFile(video), top.requireView().findViewById<BetterVideoPlayer>(R.id.player).source)
    }

    @Test
    fun theSavedVideoPlaysAgainWhenShownAgain() {
        home()
        val save = SaveFragment(false, File(app.cacheDir, "Video_1.mp4").apply { writeBytes(byteArrayOf(1)) }.path)
        (top as HomeFragment).start(save)
        assertTrue(pumpUntil { top === save && save.view != null })
        // Dismisses whatever dialog the save screen may open; the safe call allows there to be
        // none.
        ShadowDialog.getLatestDialog()?.dismiss()
        // Child 0 of BetterVideoPlayer is taken to be its VideoView, which holds the playing
        // state.
        val video = save.requireView().findViewById<BetterVideoPlayer>(R.id.player).getChildAt(0) as VideoView
        assertTrue(pumpUntil { video.isPlaying })
        save.requireView().findViewById<View>(R.id.txt_edit).performClick()
        assertTrue(pumpUntil { top is GalleryFragment })
        // Leaving for the gallery pauses playback, and coming back must start it again.
        assertFalse(video.isPlaying)
        (top as MySupportFragment).pop()
        assertTrue(pumpUntil { top === save && video.isPlaying })
    }

    @Test
    fun saveSharesToTheChosenAppAndHomeGoesBack() {
        home()
        val video = File(app.cacheDir, "Video_1.mp4").apply { writeBytes(byteArrayOf(1)) }
        val save = SaveFragment(false, video.path)
        (top as HomeFragment).start(save)
        assertTrue(pumpUntil { top === save && save.view != null })
        ShadowDialog.getLatestDialog()?.dismiss()
        val share = save.requireView().findViewById<RecyclerView>(R.id.rv_save_share)
        // Share row 8 is the WhatsApp target, as the package assert checks.
        clickRow(share, 8)
        // Robolectric records the share intent instead of launching anything, so its action and
        // package can be checked.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.whatsapp", sent.`package`)

        save.requireView().findViewById<View>(R.id.txt_home).performClick()
        assertTrue(pumpUntil { top is HomeFragment })
    }
}

/*
 * Exercises the music picker under Robolectric against ContentServer. setUp starts the server and
 * adjusts Robolectric's free space and network type names so downloads and online checks can
 * proceed; openMusic then launches MainActivity with the music event and waits for MusicFragment
 * to resume. Every wait goes through pump, which runs the main looper in real time and also builds
 * any FileDownloader service the app starts, since Robolectric only records started services. Song
 * rows are read from whichever page a ViewPager currently shows, so a test selects the page before
 * reading rows. Tests cover category tabs, downloading a song into the editor, favourites, device
 * songs, tab restore, dialog closing and the offline notice.
 */
package com.syneno.slideshow.fragment.music

import android.app.Activity
import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.adapter.MyPagerAdapter
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.dialog.DialogDownloadDetail
import com.syneno.slideshow.fragment.main.MainFragment
import com.syneno.slideshow.models.music.Music
import com.syneno.slideshow.viewmodel.MusicViewModel
import com.liulishuo.filedownloader.FileDownloader
import java.io.File
import java.time.Duration
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import standin.ContentServer

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Assigned by openMusic(); tests that never call it never read it.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Started before any screen opens, so the first category request can reach it.
        ContentServer.start()
        // FileDownloader checks the free space, which Robolectric reports as 0.
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000)
        // Robolectric's networks have no type name, which the screens' online check reads.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworkInfo.forEach { ReflectionHelpers.setField(it, "mTypeName", if (it.type == ConnectivityManager.TYPE_WIFI) "WIFI" else "MOBILE") }
    }

    @After
    fun tearDown() = ContentServer.shutdown()

    /** Runs the main looper in real time, creating FileDownloader's started service in-process. */
    private fun pump(what: String, done: () -> Boolean) {
        // A 20 s real-time deadline, since downloads run on background threads in wall-clock time.
        val deadline = System.currentTimeMillis() + 20_000
        // The condition may throw, for example when requireView() runs on a page without a view or
        // first() finds no row; such throws count as not done yet.
        while (!runCatching(done).getOrDefault(false) && System.currentTimeMillis() < deadline) {
            // The sleep lets download threads progress while the looper is advanced by the same 20
            // ms.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Drains every service start recorded since the last round.
            while (true) {
                val started = shadowOf(app).nextStartedService ?: break
                val cls = Class.forName(started.component!!.className)
                // Only FileDownloader's services are created and started; other recorded starts
                // are taken off the queue and never run.
                if (cls.name.startsWith("com.liulishuo")) {
                    Robolectric.buildService(cls.asSubclass(Service::class.java), started).create().startCommand(0, 1)
                }
            }
        }
        // After the deadline the condition is checked once more and the failure names what was
        // awaited.
        assertTrue("timed out waiting for $what", runCatching(done).getOrDefault(false))
    }

    /** Opens the app the way a "Slideshow_Music" notification does: home, editor, then its music screen. */
    private fun openMusic(): MusicFragment {
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_EVENT, "Slideshow_Music")
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        pump("music screen") { (activity.topFragment as? MusicFragment)?.isResumed == true }
        return activity.topFragment as MusicFragment
    }

    private fun tabs(root: View, id: Int): List<String> =
        root.findViewById<TabLayout>(id).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    /** The song list of the page a pager shows. */
    private fun pageList(root: View, pagerId: Int): RecyclerView {
        val pager = root.findViewById<ViewPager>(pagerId)
        // getItem(currentItem) yields the fragment of the shown page; its view must already exist
        // or requireView() throws.
        val page = (pager.adapter as MyPagerAdapter).getItem(pager.currentItem)
        return page.requireView().findViewById(R.id.rv_music_online)
    }

    /**
     * Only attached children are counted, so rows that have not been laid out are invisible to
     * these helpers.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * first() throws if no row has that name; inside pump that counts as not done yet.
     */
    private fun row(list: RecyclerView, name: String): View =
        rows(list).first { it.findViewById<TextView>(R.id.tv_music_name).text == name }

    private fun rowNames(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.tv_music_name).text.toString() }

    @Test
    fun categoriesLoadAsTabsAndSeeMoreShowsTheLicence() {
        val root = openMusic().requireView()
        // The two top-level tabs are fixed; the category tabs come from the server.
        assertEquals(listOf("Online", "On device"), tabs(root, R.id.tl_music))
        pump("category tabs") { tabs(root, R.id.tl_music_category) == listOf("Recommend", "Chill") }
        // The recommend page: the server's new song, then the bundled offline one.
        pump("recommend list") { rowNames(pageList(root, R.id.vp_music_category)) == listOf("Silence", "Retro") }
        // The "more" button of a row opens a detail dialog carrying the song's name and licence.
        row(pageList(root, R.id.vp_music_category), "Silence").findViewById<View>(R.id.tv_music_more).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Silence", dialog.findViewById<TextView>(R.id.tv_detail_song_name).text.toString())
        assertEquals("License: CC0", dialog.findViewById<TextView>(R.id.tv_dialog_song_license).text.toString())
    }

    @Test
    fun downloadShowsProgressMarksTheSongLocalAndUseHandsItToTheEditor() {
        Hawk.init(app).build()
        // Puts the "cut" key in Hawk to false before the app opens.
        Hawk.put("cut", false)
        // Deleting the file first means file.exists() can only become true through this download.
        val file = File(AppConst.FOLDER_TEMP_MUSIC, "silence.mp3").apply { delete() }
        val music = openMusic()
        val root = music.requireView()
        // The editor stays under the music screen and is the single MainFragment in the activity.
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        pump("category tabs") { tabs(root, R.id.tl_music_category).size == 2 }
        // Page 1 is the second category, Chill.
        root.findViewById<ViewPager>(R.id.vp_music_category).currentItem = 1
        pump("Chill list") { rowNames(pageList(root, R.id.vp_music_category)) == listOf("Silence") }
        row(pageList(root, R.id.vp_music_category), "Silence").findViewById<View>(R.id.tv_music_download).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<View>(R.id.progressDownloadView) != null)
        // The dialog closes itself once the file is on disk.
        pump("download") { file.exists() && !dialog.isShowing }
        assertEquals("100%", dialog.findViewById<TextView>(R.id.tv_progress_download).text.toString())
        val downloaded = { row(pageList(root, R.id.vp_music_category), "Silence") }
        // The download button disappears once the row is marked local.
        pump("row marked local") { downloaded().findViewById<View>(R.id.tv_music_download).visibility == View.GONE }

        downloaded().findViewById<View>(R.id.tv_music_use).performClick()
        pump("editor back on top") { activity.topFragment === editor }
        assertEquals("Silence", editor.requireView().findViewById<TextView>(R.id.tv_music_content_main).text.toString())
        assertTrue(editor.hasAudio)
        // the editor shows the cut panel alone, and Back closes it there
        val cut = editor.requireView().findViewById<View>(R.id.layout_cut_music_new)
        // Only the cut panel shows; the menu row stays hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(cut.visibility, editor.requireView().findViewById<View>(R.id.recycle_main_edit).visibility))
        activity.onBackPressed()
        pump("cut panel closed") { cut.visibility == View.GONE }
        assertTrue(activity.topFragment === editor)
    }

    @Test
    fun favouriteAddAndRemovePersist() {
        val root = openMusic().requireView()
        pump("recommend list") { rowNames(pageList(root, R.id.vp_music_category)).contains("Silence") }
        row(pageList(root, R.id.vp_music_category), "Silence").findViewById<View>(R.id.tv_music_favourite).performClick()
        // The favourite is written to Hawk by the click itself, so it is checked at once; the
        // heart change is awaited.
        assertEquals(listOf("Silence"), Hawk.get<ArrayList<Music>>("music_favourite").map { it.name })
        // Favourited rows show a filled heart; the second click below clears both the stored entry
        // and the heart.
        pump("heart on") { row(pageList(root, R.id.vp_music_category), "Silence").findViewById<TextView>(R.id.tv_music_favourite).text == "♥" }
        row(pageList(root, R.id.vp_music_category), "Silence").findViewById<View>(R.id.tv_music_favourite).performClick()
        assertTrue(Hawk.get<ArrayList<Music>>("music_favourite").isEmpty())
        pump("heart off") { row(pageList(root, R.id.vp_music_category), "Silence").findViewById<TextView>(R.id.tv_music_favourite).text == "♡" }
    }

    @Test
    fun deviceTabListsTheSongsOnStorage() {
        // Its content is a single "x"; the row is expected as "walk", without the extension.
        File(Environment.getExternalStorageDirectory(), "Download/walk.mp3").apply { parentFile!!.mkdirs() }.writeText("x")
        val root = openMusic().requireView()
        root.findViewById<ViewPager>(R.id.vp_music).currentItem = 1
        pump("device list") { rowNames(pageList(root, R.id.vp_music)).contains("walk") }
    }

    @Test
    fun afterTheFirstVisitThePickerOpensOnTheFirstCategoryAsItsTab() {
        Hawk.init(app).build()
        // Preset so the next open is not treated as the first visit, and the tab id starts as
        // "Recent".
        Hawk.put("tutoMusic", false)
        MusicFragment.idCurrentTab = "Recent"
        val root = openMusic().requireView()
        pump("category tabs") { tabs(root, R.id.tl_music_category).size == 2 }
        // Opening moves the category pager to page 1 and replaces the saved tab id with "11".
        assertEquals(1, root.findViewById<ViewPager>(R.id.vp_music_category).currentItem)
        assertEquals("11", MusicFragment.idCurrentTab)
    }

    @Test
    fun reopenedOnAnEmptyCategoryListThePickerShowsEachTabOnce() {
        openMusic()
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        activity.onBackPressed()
        pump("editor back on top") { activity.topFragment === editor }
        // an earlier fetch found no category, so the picker fetches again when it opens
        ViewModelProvider(activity)[MusicViewModel::class.java].listMusicCategory.value = emptyList()
        editor.clickAddMusic()
        pump("music screen") { (activity.topFragment as? MusicFragment)?.isResumed == true }
        val root = (activity.topFragment as MusicFragment).requireView()
        pump("category tabs") { tabs(root, R.id.tl_music_category).contains("Chill") }
        // Exactly two tabs: the fetch on reopening must not add the categories a second time.
        assertEquals(listOf("Recommend", "Chill"), tabs(root, R.id.tl_music_category))
    }

    @Test
    fun aDownloadDialogsCloseButtonClosesThatDialog() {
        // No MainActivity is launched in this test, so FileDownloader is set up directly.
        FileDownloader.setup(app)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        DialogDownloadDetail.instance.showDialog(host)
        val first = ShadowDialog.getLatestDialog()
        // The same instance opens a second dialog while the first is still showing.
        DialogDownloadDetail.instance.showDialog(host)
        first.findViewById<View>(R.id.btn_dialog_song_close).performClick()
        // Closing the first dialog must not close the second.
        assertFalse(first.isShowing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun withoutNetworkTheCategoryPageAsksToConnect() {
        ContentServer.shutdown()
        // With the server down, the content.server property is set to a loopback URL on port 9.
        System.setProperty("content.server", "https://127.0.0.1:9/api/")
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network and the default network inactive, the screen's online check
        // fails.
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).setDefaultNetworkActive(false)
        val root = openMusic().requireView()
        val noInternet = root.findViewById<TextView>(R.id.layout_no_internet)
        pump("no-internet notice") { noInternet.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.please_connect), noInternet.text.toString())
    }
}

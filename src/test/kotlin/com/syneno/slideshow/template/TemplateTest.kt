/*
 * Runs the template flow end to end under Robolectric against ContentServer: opening the app by
 * its videotemplate link lists the served category and template, a tap opens the preview, and
 * "Use" with two gallery photos opens the editor, which can change a photo, offer Pro and export
 * to SaveFragment. setUp puts two PNGs in MediaStore, tells ShadowMediaPlayer about the template's
 * song and zeroes the app's static click-guard times; tearDown destroys the activity and shuts the
 * server down. The helpers build on each other (openTemplates, then openPreview, waitReady,
 * scannedAssets, useWithPhotos, editorFilled) and have to be called in that order, because each
 * one waits for the screen the previous step leads to. pumpUntil runs the looper and any started
 * services, such as the downloader, between checks.
 */
package com.syneno.slideshow.template

import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.tabs.TabLayout
import com.halilibo.bvpkotlin.BetterVideoPlayer
import com.google.firebase.FirebaseApp
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.fragment.ExportBottomFragment
import com.syneno.slideshow.fragment.background.BackgroundFragment
import com.syneno.slideshow.fragment.home.HomeFragment
import com.syneno.slideshow.fragment.save.SaveFragment
import com.syneno.slideshow.fragment.template.ChangeImageBottomFragment
import com.syneno.slideshow.fragment.template.TemplateFragment
import com.syneno.slideshow.fragment.template.initMediaPlayer
import com.syneno.slideshow.models.template.AssetModel
import com.syneno.slideshow.network.RetrofitInstance
import com.syneno.slideshow.network.pumpUntil
import com.syneno.slideshow.network.startStandIn
import com.syneno.slideshow.network.top
import com.syneno.slideshow.template.detail.TemplateDetailFragment
import com.syneno.slideshow.utils.ViewUtils
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.ContentServer

@RunWith(RobolectricTestRunner::class)
class TemplateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Replaced each time openTemplates builds a new activity; tests then read fragments and
     * dialogs through it.
     */
    private lateinit var activity: MainActivity
    /**
     * Null until the first openTemplates, which is why tearDown and openTemplates use safe calls
     * on it.
     */
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Re-read on every access, because the top fragment changes as the flow moves on.
     */
    private val top get() = activity.top

    /**
     * File paths of the two gallery photos, in insertion order; the editor's image list is
     * compared to them as a set.
     */
    private lateinit var photos: List<String>

    @Before
    fun setUp() {
        // Starts ContentServer, Hawk and the disk space report before any activity is created.
        startStandIn()
        // Static state survives between tests, so premium is reset; the watermark and Pro checks
        // expect an unpaid user.
        AppConst.isPREMIUM = false
        // Removing the template, song and video folders makes every test download and render from
        // scratch, and lets the failure test check that no template file is left behind.
        File(AppConst.FOLDER_TEMPLATE).deleteRecursively()
        File(AppConst.FOLDER_TEMP_MUSIC).deleteRecursively()
        File(AppConst.FOLDER_Video).deleteRecursively()
        // Two photos in the device's gallery, which the picker lists.
        val png = ContentServer::class.java.getResourceAsStream("/server/files/img/template_party.png")!!.readBytes()
        // Each photo gets a MediaStore row; its DATA column gives the file path, and the PNG bytes
        // are written there so the picker finds a real image behind each row.
        photos = (1..2).map { i ->
            val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "photo$i.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            })!!
            // The parent folders may not exist yet on the Robolectric file system, so they are
            // created before the bytes are written.
            app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
                .use { it.moveToFirst(); File(it.getString(0)) }.apply { parentFile!!.mkdirs(); writeBytes(png) }.path
        }
        // Robolectric's MediaPlayer plays only what it is told about: the template's song, once downloaded.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(AppConst.FOLDER_TEMP_MUSIC, "silence.mp3").path), ShadowMediaPlayer.MediaInfo(1000, 0))
        // The app's click guards keep the last click time in static fields, while Robolectric's clock restarts per test.
        listOf(Class.forName("com.syneno.slideshow.utils.ViewExtensionsKt") to "lastScaleClick", ViewUtils::class.java to "lastTouch")
            .forEach { (cls, name) -> cls.getDeclaredField(name).apply { isAccessible = true }.setLong(null, 0L) }
    }

    /**
     * Runs after every test, including those that never opened the app.
     */
    @After
    fun tearDown() {
        // The activity goes through pause, stop and destroy in that order so its fragments and
        // player are torn down before the next test.
        controller?.pause()?.stop()?.destroy()
        ContentServer.shutdown()
        FirebaseApp.clearInstancesForTest()
    }

    /**
     * Tab titles in order; used to tell when the categories have loaded.
     */
    private fun tabs(root: View) = root.findViewById<TabLayout>(R.id.tabLayoutTemplate).let { t ->
        (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() }
    }

    /** The app opened by its "videotemplate" link, with the stand-in's templates listed. */
    private fun openTemplates(): RecyclerView {
        // A test can call this more than once (the offline and no-song loops), so the activity
        // from the previous call is destroyed first.
        controller?.pause()?.stop()?.destroy()
        // A leftover notification event could send the app elsewhere instead of following the
        // link.
        AppConst.event = ""
        // An explicit ACTION_VIEW intent carrying the link, just as a tapped link would open
        // MainActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("slideshowmaker://open/videotemplate"), app, MainActivity::class.java)
        controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        activity = controller!!.get()
        // The link route is followed asynchronously, hence the longer timeout.
        assertTrue(pumpUntil(20_000) { top is AllTemplateFragment && top.view != null })
        val root = top.requireView()
        // Waits until ContentServer's data is shown: exactly one tab, "Birthday", and one template
        // row.
        assertTrue(pumpUntil { tabs(root) == listOf("Birthday") && root.findViewById<RecyclerView>(R.id.rcvTemplate)?.childCount == 1 })
        return root.findViewById(R.id.rcvTemplate)
    }

    /** Taps the first template: its preview page. */
    private fun openPreview(list: RecyclerView): View {
        // Only the first row is tapped; openTemplates has already checked that exactly one row is
        // shown.
        list.getChildAt(0).performClick()
        // The preview counts as open only once its "Use" button is in the view tree, so callers
        // can tap it straight away.
        assertTrue(pumpUntil { top is TemplateDetailFragment && top.view?.findViewById<View>(R.id.tvUserTemplate) != null })
        return top.requireView()
    }

    /** The preview's spinner goes once its song is ready. */
    private fun waitReady(page: View) = assertTrue(
        pumpUntil(20_000) { page.findViewById<ProgressBar>(R.id.progressItemTemplate).visibility == View.GONE }
    )

    /** Taps "Use" and picks the two photos in the picker it opens. */
    private fun useWithPhotos(page: View) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // past the 500 ms double-click guard
        // Once the song is ready, "Use" goes on to the photo picker instead of showing the wait
        // toast.
        page.findViewById<View>(R.id.tvUserTemplate).performClick()
        assertTrue("no picker", pumpUntil { top is BackgroundFragment && top.view != null })
        val grid = top.requireView().findViewById<RecyclerView>(R.id.rcv_photos)
        // Photos 0 and 1 are picked in turn; each row is waited for because the grid binds its
        // rows only after the gallery query finishes.
        for (i in 0..1) {
            assertTrue("no photo $i", pumpUntil { grid.findViewHolderForAdapterPosition(i) != null })
            grid.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        }
    }

    /** Robolectric draws no views, so the preview's asset scan (assets are reported as they are drawn) finds none:
     *  store what it collects on a device for this template, as an earlier scan would have. */
    private fun scannedAssets() = Hawk.put("Party", arrayListOf(AssetModel("image_0", 160, 160), AssetModel("image_1", 160, 160), AssetModel("image_bg", 160, 160)))

    /** Which image slots of the editor's preview hold a photo. */
    private fun editorBitmaps(editor: TemplateFragment) =
        editor.view?.findViewById<LottieAnimationView>(R.id.lottieView)?.composition?.images?.mapValues { it.value.bitmap != null }

    /**
     * Photo slots image_0 and image_1 get the picked photos, while image_bg, the one listed in
     * listImageConstant, gets none.
     */
    private val filled = mapOf("image_0" to true, "image_1" to true, "image_bg" to false)

    /**
     * On failure the message names the top fragment and its slot map, which shows whether the
     * editor never opened or opened with the wrong slots filled.
     */
    private fun editorFilled(timeoutMs: Long = 20_000) = assertTrue(
        "on ${top.javaClass.simpleName}: ${(top as? TemplateFragment)?.let { editorBitmaps(it) }}",
        pumpUntil(timeoutMs) { (top as? TemplateFragment)?.let { editorBitmaps(it) == filled } == true }
    )

    @Test
    fun categoriesAndTemplatesLoadWithTheirSongAndBackGoesHomeAfterALink() {
        val list = openTemplates()
        val row = list.getChildAt(0)
        // Name and tag come from ContentServer's template data.
        assertEquals("Party", row.findViewById<TextView>(R.id.tvTemplateName).text.toString())
        assertEquals("HOT", row.findViewById<TextView>(R.id.tvTemplateTag).text.toString())
        // single() checks that there is exactly one category holding exactly one template.
        val model = (top as AllTemplateFragment).categoryTemplate.single().models!!.single()
        assertEquals("Silence", model.music!!.name)
        assertEquals(listOf("image_bg"), model.listImageConstant)

        // Because the app was opened by a link, going back lands on HomeFragment rather than
        // closing the activity.
        activity.onBackPressed()
        assertTrue(pumpUntil { top is HomeFragment })
    }

    @Test
    fun useAfterTheSongIsReadyDownloadsAndFillsOneSlotPerPhotoThenOpensOffline() {
        val page = openPreview(openTemplates())
        // Before the song is ready "Use" only asks to wait.
        page.findViewById<View>(R.id.tvUserTemplate).performClick()
        assertEquals(app.getString(R.string.please_wait_a_second), ShadowToast.getTextOfLatestToast())
        // The wait toast leaves the page open; no picker is pushed.
        assertTrue(top is TemplateDetailFragment)

        waitReady(page)
        // The label shows 2, the number of photo slots in filled.
        assertEquals(app.getString(R.string.image_needed) + " 2", page.findViewById<TextView>(R.id.tvImage).text.toString())
        // The preview finds each image of the template as its layers draw them (with no images folder set).
        val preview = page.findViewById<LottieAnimationView>(R.id.lottieViewDetail)
        // Each image id in the composition has a bitmap, passed as the assertion's message so a
        // failure names the missing id.
        preview.composition!!.images.keys.forEach { assertNotNull(it, (preview.drawable as LottieDrawable).getBitmapForId(it)) }
        // The page shown starts playing: its pause sign goes.
        assertEquals(View.GONE, page.findViewById<View>(R.id.img_pause_template).visibility)
        // Tapping the heart turns its tint red.
        page.findViewById<ImageView>(R.id.imvFavorite).performClick()
        assertEquals(Color.RED, ImageViewCompat.getImageTintList(page.findViewById(R.id.imvFavorite))!!.defaultColor)
        // The song's details.
        page.findViewById<View>(R.id.tvMusic).performClick()
        val song = ShadowDialog.getLatestDialog()
        // Song name, singer and time, read from the three text views of the song dialog.
        assertEquals(listOf("Silence", "Stand-in", "00:01"), listOf(R.id.tv_detail_song_name, R.id.tv_detail_song_singer, R.id.tv_detail_song_time)
            .map { song.findViewById<TextView>(it).text.toString() })
        song.findViewById<View>(R.id.btn_dialog_song_close).performClick()
        // Stored before "Use", which reads these assets back from Hawk under the template's name.
        scannedAssets()
        useWithPhotos(page)
        editorFilled()
        val editor = top as TemplateFragment
        // Compared as sets because the order in which photos fill the slots is not under test.
        assertEquals(photos.toSet(), editor.listImage!!.map { it.path }.toSet())
        // The template JSON was downloaded into the template folder and named after the template.
        assertEquals(File(AppConst.FOLDER_TEMPLATE, "Party.json").path, editor.templateModel!!.templatePath)
        // The song now points at its downloaded file, not at its URL.
        assertEquals(File(AppConst.FOLDER_TEMP_MUSIC, "silence.mp3").path, editor.templateModel!!.music!!.audio)
        assertTrue(File(AppConst.FOLDER_TEMP_MUSIC, "silence.mp3").length() > 0)
        // A testing template's bundled song (a resource) plays as soon as the editor sets it up.
        editor.templateModel!!.apply { isTesting = true; musicRes = R.raw.splash }
        // ShadowMediaPlayer plays only data sources it has been told about, so the resource URI is
        // registered before the player is set up.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.splash}"), ShadowMediaPlayer.MediaInfo(1000, 0))
        editor.initMediaPlayer()
        assertTrue(editor.mediaPlayer!!.isPlaying)

        // Offline, the cached list (built before the download) opens the template from disk.
        ContentServer.shutdown()
        // Points RetrofitInstance at another address now that ContentServer is down, so the next
        // activity gets no answer from any server.
        System.setProperty(RetrofitInstance.SERVER_PROPERTY, "https://127.0.0.1:9/api/")
        val offlinePage = openPreview(openTemplates())
        waitReady(offlinePage)
        useWithPhotos(offlinePage)
        // The JSON and song saved by the first run are reused from disk, so the editor fills
        // without a server.
        editorFilled()
    }

    @Test
    fun aFailedDownloadReachesTheErrorPath() {
        // The song is on the device already, so only the template's file is fetched.
        File(AppConst.FOLDER_TEMP_MUSIC, "silence.mp3").apply { parentFile!!.mkdirs() }
            .writeBytes(ContentServer::class.java.getResourceAsStream("/server/files/music/silence.mp3")!!.readBytes())
        val page = openPreview(openTemplates())
        waitReady(page)
        scannedAssets()
        // The list fragment is reached through the fragment manager because the preview is on top
        // of it now.
        val model = activity.supportFragmentManager.fragments.filterIsInstance<AllTemplateFragment>().single()
            .categoryTemplate.single().models!!.single()
        // Renames the requested file, so the download fails while the preview and song are already
        // ready.
        model.templateUrl = model.templateUrl.replace("party.json", "gone.json")
        useWithPhotos(page)
        // The failure shows the download error toast.
        assertTrue(pumpUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_download_template) })
        assertTrue(top is TemplateDetailFragment)
        // No template file is left behind for a later run to take as already downloaded.
        assertFalse(File(AppConst.FOLDER_TEMPLATE, "Party.json").exists())
    }

    @Test
    fun aTemplateWhoseSongFailsOrThatHasNoneIsReadyAndPlays() {
        // First a song whose file cannot be fetched, then no song at all; in both cases the
        // preview must still get ready and play.
        for (noSong in listOf(false, true)) {
            // Each round opens a new activity, so the model edits below start from freshly loaded
            // data.
            val list = openTemplates()
            val model = (top as AllTemplateFragment).categoryTemplate.single().models!!.single()
            // The model is changed before the preview opens, so the preview loads the changed song
            // or none.
            if (noSong) model.music = null else model.music!!.audio = model.music!!.audio!!.replace("silence.mp3", "gone.mp3")
            val page = openPreview(list)
            waitReady(page)
            assertEquals(View.GONE, page.findViewById<View>(R.id.img_pause_template).visibility)
        }
    }

    @Test
    fun inTheEditorAPhotoIsChangedTheWatermarkOffersProAndExportRendersToSaveFragment() {
        val page = openPreview(openTemplates())
        waitReady(page)
        scannedAssets()
        useWithPhotos(page)
        editorFilled()
        val editor = top as TemplateFragment
        val root = editor.requireView()
        val preview = root.findViewById<LottieAnimationView>(R.id.lottieView)

        // Change the first photo: strip -> sheet -> picker (one photo) -> the slot is redrawn.
        val firstId = editor.listImage!![0].id
        // The bitmap object currently in slot image_0, kept so a redraw can be told apart from the
        // old image by identity.
        val firstBitmap = preview.composition!!.images["image_0"]!!.bitmap
        // Tapping the first item of the editor's photo strip opens ChangeImageBottomFragment as a
        // child of the editor.
        root.findViewById<RecyclerView>(R.id.rcvImageTemplate).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(pumpUntil { editor.childFragmentManager.fragments.any { it is ChangeImageBottomFragment && it.view != null } })
        editor.childFragmentManager.fragments.first { it is ChangeImageBottomFragment }.requireView()
            .findViewById<View>(R.id.btnChangeImage).performClick()
        assertTrue(pumpUntil { top is BackgroundFragment && top.view != null })
        val grid = top.requireView().findViewById<RecyclerView>(R.id.rcv_photos)
        // Position 1 is the second gallery photo.
        assertTrue(pumpUntil { grid.findViewHolderForAdapterPosition(1) != null })
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The editor comes back on top, and slot image_0 holds a new bitmap object.
        assertTrue(pumpUntil { top === editor && preview.composition!!.images["image_0"]!!.bitmap !== firstBitmap })
        // The replaced entry gets a new id, and the list still holds two entries, so the photo was
        // replaced rather than added.
        assertTrue(editor.listImage!![0].id != firstId)
        assertEquals(2, editor.listImage!!.size)

        // Not premium: the watermark offers Pro; with no ad to watch it stays on the video.
        root.findViewById<View>(R.id.viewWatermark).performClick()
        val offer = ShadowDialog.getLatestDialog()
        // Every ad request reports no fill, so watching an ad never takes the watermark off.
        offer.findViewById<View>(R.id.tvWatchAds).performClick()
        assertFalse(editor.mVideoMaker!!.removeWatermark)
        offer.findViewById<View>(R.id.ivCloseBlackFriday2).performClick()
        // Closed, its countdown no longer ticks.
        shadowOf(Looper.getMainLooper()).idle()
        // A marker text: a countdown that was still running would overwrite it within the next two
        // seconds.
        val second = offer.findViewById<TextView>(R.id.tvSecond2a).apply { text = "x" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("x", second.text.toString())

        // A pro template that is not unlocked offers Pro instead of the export sheet.
        editor.templateModel!!.isPro = true
        root.findViewById<View>(R.id.btnExport).performClick()
        val pro = ShadowDialog.getLatestDialog()
        // A new Pro dialog, not the watermark offer, is showing, and no export sheet was added.
        assertTrue(pro !== offer && pro.isShowing && editor.childFragmentManager.fragments.none { it is ExportBottomFragment })
        pro.findViewById<View>(R.id.ivCloseBlackFriday2).performClick()
        editor.templateModel!!.isPro = false

        root.findViewById<View>(R.id.btnExport).performClick()
        assertTrue(pumpUntil { editor.childFragmentManager.fragments.any { it is ExportBottomFragment && it.view != null } })
        val sheet = editor.childFragmentManager.fragments.first { it is ExportBottomFragment }
        // Picks the 720 option in the export sheet; the choice is kept in Hawk under KEY_QUALITY.
        sheet.requireView().findViewById<View>(R.id.btnExport720).performClick()
        assertTrue(pumpUntil(20_000) { top is SaveFragment })
        // Exactly one Video_*.mp4 file must exist; setUp emptied the folder.
        val video = File(AppConst.FOLDER_Video).listFiles()!!.single { it.name.startsWith("Video_") && it.name.endsWith(".mp4") }
        // SaveFragment's player is given the rendered file.
        assertEquals(video.path, top.requireView().findViewById<BetterVideoPlayer>(R.id.player).source!!.path)
        // What the renderer stand-in wrote: the composition's size and rate, the watermark and the downloaded song.
        assertEquals("template 160x160 10fps 1999.0ms watermark=true audio=${File(AppConst.FOLDER_TEMP_MUSIC, "silence.mp3").path} until 2s",
            video.readText().trim())
        // The export sheet stored the chosen quality under KEY_QUALITY.
        assertEquals(720, Hawk.get<Int>("KEY_QUALITY"))
    }
}

/*
 * Covers the saved-video gallery: listing files from AppConst.FOLDER_Video, opening one in
 * PlayVideoFragment, and sharing or deleting it. setUp rebuilds the folder with two 8-byte files
 * whose modified times differ, so the order of the list can be tested. rows waits until every
 * adapter item has a laid-out child and reads the names in screen order. play taps the first row,
 * which holds the newest file, and waits for the player's view to exist.
 */
package com.syneno.slideshow.network

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.halilibo.bvpkotlin.BetterVideoPlayer
import com.syneno.slideshow.R
import com.syneno.slideshow.activity.MainActivity
import com.syneno.slideshow.common.AppConst
import com.syneno.slideshow.fragment.gallery.GalleryFragment
import com.syneno.slideshow.fragment.play_video.PlayVideoFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var older: File
    private lateinit var newer: File

    @Before
    fun setUp() {
        startStandIn()
        // FileProvider keeps the roots of the first test that used it (its own external storage) in a static cache
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        // The folder is emptied and recreated, so only the two files below can appear.
        File(AppConst.FOLDER_Video).apply { deleteRecursively(); mkdirs() }
        older = File(AppConst.FOLDER_Video, "Video_a.mp4").apply { writeBytes(ByteArray(8)); setLastModified(1_000_000_000_000) }
        // Timestamps are in milliseconds; Video_b is the later one and should sort first.
        newer = File(AppConst.FOLDER_Video, "Video_b.mp4").apply { writeBytes(ByteArray(8)); setLastModified(1_700_000_000_000) }
    }

    private fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.rv_your_video)
        pumpUntil { list.adapter!!.itemCount > 0 && list.childCount == list.adapter!!.itemCount }
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_video_name).text.toString() }
    }

    private fun play(activity: MainActivity): PlayVideoFragment {
        activity.findViewById<RecyclerView>(R.id.rv_your_video).getChildAt(0).performClick()
        assertTrue(pumpUntil { activity.top is PlayVideoFragment && activity.top.view != null })
        return activity.top as PlayVideoFragment
    }

    @Test
    fun theGalleryListsSavedVideosNewestFirst() {
        assertEquals(listOf("Video_b.mp4", "Video_a.mp4"), rows(openApp(GalleryFragment::class.java, route = "savedvideo")))
    }

    @Test
    fun playShowsThePathAndShareSendsTheFile() {
        val activity = openApp(GalleryFragment::class.java, route = "savedvideo")
        rows(activity)
        val play = play(activity)
        // The path is newer's, because play() opens the top row.
        assertEquals("Path: ${newer.path}", play.requireView().findViewById<TextView>(R.id.tv_play_path).text)
        // Cleared so the next started activity is the one the share click launches.
        shadowOf(app).clearNextStartedActivities()
        play.requireView().findViewById<View>(R.id.layout_play_share).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        // Sharing wraps the ACTION_SEND intent in a chooser, carried in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith("Video_b.mp4"))
    }

    @Test
    fun deleteRemovesTheFileAndTheRow() {
        val activity = openApp(GalleryFragment::class.java, route = "savedvideo")
        rows(activity)
        val play = play(activity)
        // The inner VideoView is taken before deletion, because the player screen's view is gone
        // afterwards.
        val video = play.requireView().findViewById<BetterVideoPlayer>(R.id.player).getChildAt(0) as VideoView
        play.requireView().findViewById<View>(R.id.layout_play_delete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until the gallery is back on top and the play screen's view has been destroyed.
        assertTrue(pumpUntil { activity.top is GalleryFragment && play.view == null })
        // the closed screen released its player
        assertEquals(ShadowVideoView.STOP, shadowOf(video).currentVideoState)
        assertFalse(newer.exists())
        // The list refreshes to the remaining file.
        assertEquals(listOf("Video_a.mp4"), rows(activity))
    }
}

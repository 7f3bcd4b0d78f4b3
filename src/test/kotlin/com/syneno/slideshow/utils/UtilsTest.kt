/*
 * Checks three helpers on their own, without opening any screen: ConnectionLiveData following the
 * network callbacks it registers, AudioManager scanning external storage for songs, and the
 * dp-to-pixel conversions at a fixed density.
 */
package com.syneno.slideshow.utils

import android.app.Application
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.syneno.slideshow.utils.DeviceDimensionsHelper.convertDpToPixel
import com.syneno.slideshow.utils.DeviceDimensionsHelper.convertPixelsToDp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun connectionLiveDataPostsFalseThenFollowsTheNetwork() {
        val values = ArrayList<Boolean>()
        val live = ConnectionLiveData(app)
        // observeForever receives values without a lifecycle owner; each emitted value is appended
        // in order.
        live.observeForever { values.add(it) }
        shadowOf(Looper.getMainLooper()).idle()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The LiveData registers exactly one callback, and the test drives it by hand.
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onAvailable(ShadowNetwork.newInstance(1))
        shadowOf(Looper.getMainLooper()).idle()
        callback.onLost(ShadowNetwork.newInstance(1))
        shadowOf(Looper.getMainLooper()).idle()
        // false comes first, before any callback, then true on onAvailable and false on onLost.
        assertEquals(listOf(false, true, false), values)
    }

    @Test
    fun audioManagerListsMp3FilesWithTitleOrFileName() {
        val root = Environment.getExternalStorageDirectory()
        // A nested folder, so the scan has to go into subfolders.
        val dir = File(root, "Music/deep").apply { mkdirs() }
        val titled = File(root, "a.mp3").apply { writeText("x") }
        File(dir, "song.mp3").writeText("x")
        // An upper-case extension and a text file, neither of which may be listed.
        File(root, "loud.MP3").writeText("x")
        File(root, "notes.txt").writeText("x")
        ShadowMediaMetadataRetriever.addMetadata(titled.path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title A")
        ShadowMediaMetadataRetriever.addMetadata(titled.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")

        // Sorted by name because the scan order is not fixed.
        val list = AudioManager(app).getPlayList().sortedBy { it.name }
        // The title comes from metadata when there is one; otherwise the file name without ".mp3"
        // is used.
        assertEquals(listOf("Title A", "song"), list.map { it.name })
        assertEquals("1000", list[0].duration)
        // A file without metadata gets "unknown" as its artist.
        assertEquals("unknown", list[1].artist)
        assertTrue(list.all { it.localFile && it.parentId == "offline" })
        assertEquals(File(dir, "song.mp3").path, list[1].audio)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun deviceDimensionsConvertBetweenDpAndPixels() {
        assertEquals(30f, app.convertDpToPixel(10f), 0.01f)
        assertEquals(100f, app.convertPixelsToDp(300f), 0.01f)
    }
}

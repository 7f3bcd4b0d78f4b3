/*
 * Builds a list of MP3 tracks by walking everything under the external storage root. getPlayList
 * clears audiosList, scans the top level and recurses into each directory through scanDirectory.
 * Every file goes to addAudioToList, which keeps names ending in ".mp3" and asks getAudioDetail
 * for tag data. All file and metadata reads happen on the calling thread.
 */
package com.syneno.slideshow.utils

import android.app.Application
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.text.format.Formatter
import com.syneno.slideshow.models.music.Music
import java.io.File
import java.util.ArrayList

class AudioManager(private val application: Application) {
    private val mediaPath: String = Environment.getExternalStorageDirectory().absolutePath
    /**
     * getPlayList clears and returns this same list instance, so a list returned by an earlier
     * call is emptied by the next one.
     */
    val audiosList = ArrayList<Music>()
    private val mp3Pattern = ".mp3"
    fun getPlayList(): ArrayList<Music> {
        audiosList.clear()

        val home = File(mediaPath)
        val listFile = home.listFiles()
        // listFiles returns null for a missing or unreadable directory, and then the result is an
        // empty list.
        if (listFile != null && listFile.isNotEmpty()) {

            for (file in listFile) {
                if (file.isDirectory) {
                    scanDirectory(file)
                } else {
                    addAudioToList(file)
                }
            }
        }
        return audiosList
    }

    /**
     * Recursion depth follows directory nesting, and unreadable folders are skipped without any
     * error.
     */
    private fun scanDirectory(directory: File?) {
        if (directory != null) {
            val listFile = directory.listFiles()
            if (listFile != null && listFile.isNotEmpty()) {
                for (file in listFile) {
                    if (file.isDirectory) {
                        scanDirectory(file)
                    } else {
                        addAudioToList(file)
                    }
                }
            }
        }
    }

    private fun addAudioToList(file: File) {
        // The check is case-sensitive, so a file named song.MP3 is not included.
        if (file.name.endsWith(mp3Pattern)) {
            // Removes the four characters of ".mp3", so "song.mp3" gives "song". This name is used
            // only when the file has no title tag.
            val name = file.name.substring(0, file.name.length - 4)
            val extension =   file.name.substring(file.name.length - 4)
            var size = Formatter.formatFileSize(application, file.length())
            val lastModifieldDate = file.lastModified()

            val currentPath = file.path

            val music = getAudioDetail(currentPath)
            // Files whose metadata cannot be read are left out of the list entirely.
            if(music != null) {
                if(music.name == null) {
                    music.name = name
                }
                if(music.artist == null) {
                    music.artist = "unknown"
                }
                try {

                   audiosList.add(music)

                } catch (e: Exception) {

                }
            }
        }
    }

    private fun getAudioDetail(path: String): Music? {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(path)

            val artist =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            val title =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            // The duration tag is in milliseconds. A non-numeric value makes toLong throw, and
            // then getAudioDetail returns null for the whole file.
            val duration: Long? =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()

            val music = Music()
            music.name = title
            music.artist = artist
            music.audio = path
            music.localFile = true
            music.parentId = "offline"
            duration?.let {
                music.duration = it.toString()
            }
            return music
        } catch (e: Exception) {

        } finally {
            // Runs on both the success path and the failure path, so the retriever is always
            // released.
            mediaMetadataRetriever.release()
        }
        return null
    }
}

package com.syneno.slideshow.imagetovideo

import com.syneno.slideshow.enumm.VIDEO_RATIO
import com.syneno.slideshow.models.FilterModel
import com.syneno.slideshow.models.GifImage
import com.syneno.slideshow.models.GifTheme
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.models.ImageModel
import com.syneno.slideshow.models.LocalSong
import java.io.File

/**
 * The slideshow being edited, and its renderer. This is a stand-in renderer: instead of encoding
 * frames it writes the render plan (size, filter, theme, audio, then each slide with its
 * duration and transition) to the output file, reporting progress percent by percent, one
 * percent per [STEP_MS] as an encoder would take time.
 */
class VideoMaker(paths: List<String>) {
    val listImageModel = ArrayList(paths.map { ImageModel(it) })

    /** The transition after each slide except the last; null means none. */
    val listTransitionModel = ArrayList<GifTransition?>(List(maxOf(paths.size - 1, 0)) { null })
    var currentFilter: FilterModel? = null
        private set
    var theme: GifTheme? = null

    /** Stickers and texts over the video, each in its time window. */
    val listOverlay = ArrayList<GifImage>()
    var ratio = VIDEO_RATIO.MOT_MOT
    var watermark = true
    var song: LocalSong? = null
        private set
    var musicStart = 0
        private set
    var musicDuration = 0
        private set
    var audioPath: String? = null
        private set

    /** Length of the video in seconds. */
    var totalDuration = 0f
        private set

    init {
        updateTimeVideo()
    }

    fun setFilter(filter: FilterModel) {
        currentFilter = filter
    }

    /** Uses [duration] seconds of the song from [start]. */
    fun setMusicNew(song: LocalSong, start: Int, duration: Int) {
        this.song = song
        musicStart = start
        musicDuration = duration
    }

    fun addAudio(path: String) {
        audioPath = path
    }

    fun removeMusic() {
        song = null
        audioPath = null
    }

    /** Sets the transition after slide [position], or after every slide when [position] is -1. */
    fun setTransition(position: Int, transition: GifTransition?) {
        val t = transition?.takeIf { it.type != Transition.NONE }
        if (position < 0) listTransitionModel.indices.forEach { listTransitionModel[it] = t }
        else if (position in listTransitionModel.indices) listTransitionModel[position] = t
    }

    fun updateTimeVideo() {
        totalDuration = listImageModel.sumOf { it.duration }.toFloat()
    }

    fun updateTimeAllImage(time: Int) {
        listImageModel.forEach { it.duration = time }
        updateTimeVideo()
    }

    /** The slide shown at [second]. */
    fun imageAt(second: Float): ImageModel? {
        var end = 0
        for (image in listImageModel) {
            end += image.duration
            if (second < end) return image
        }
        return listImageModel.lastOrNull()
    }

    /**
     * Writes the video of [height] lines to [out]. Returns false, leaving no file, once
     * [cancelled] answers true.
     */
    fun makeVideo(
        out: File, height: Int, withAudio: Boolean, loopAudio: Boolean,
        cancelled: () -> Boolean, progress: (Int) -> Unit
    ): Boolean {
        out.parentFile?.mkdirs()
        val part = File(out.path + ".part")
        part.bufferedWriter().use { w ->
            w.write("slideshow ${height * ratio.width / ratio.height}x$height ${totalDuration}s")
            w.write(" filter=${currentFilter?.displayName ?: "none"} theme=${theme?.name ?: "none"} watermark=$watermark\n")
            if (withAudio) w.write("audio $audioPath from ${musicStart}s for ${musicDuration}s loop=$loopAudio volume=$VOLUME\n")
            listOverlay.forEach { w.write("overlay ${it.id} from ${it.start}ms for ${it.duration}ms\n") }
            var written = 0
            for (percent in 1..100) {
                if (cancelled()) break
                // a slide is written once the render has passed its start
                val reached = minOf(listImageModel.size, (listImageModel.size * percent + 99) / 100)
                while (written < reached) {
                    val image = listImageModel[written]
                    val transition = listTransitionModel.getOrNull(written)?.displayName ?: "none"
                    w.write("image ${image.path} ${image.duration}s transition=$transition\n")
                    written++
                }
                progress(percent)
                Thread.sleep(STEP_MS)
            }
        }
        if (cancelled()) {
            part.delete()
            return false
        }
        return part.renameTo(out)
    }

    companion object {
        const val STEP_MS = 20L

        /** Volume of the added song, 0..1. */
        var VOLUME = 1.0f
    }
}

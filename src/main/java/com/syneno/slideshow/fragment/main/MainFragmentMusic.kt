/*
 * Adds a chosen song to the slideshow, showing a one-time cut-music tutorial first. addMusic reads
 * and clears a persisted Hawk flag, so only the first call goes through tutorialCutMusic and later
 * calls go straight to afterTutorial. The tutorial nudges its cut handles and steps through three
 * hints as the user taps, and the third tap closes it and also ends in afterTutorial.
 * afterTutorial shows the cut layout and calls actionAddMusic, which sets the cut range, chooses
 * looping or trimming from the two durations and gives the track to the video maker and the
 * player.
 */
package com.syneno.slideshow.fragment.main

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.orhanobut.hawk.Hawk
import com.syneno.slideshow.R
import com.syneno.slideshow.common.gone
import com.syneno.slideshow.common.show
import com.syneno.slideshow.imagetovideo.VideoMaker
import com.syneno.slideshow.models.LocalSong
import com.syneno.slideshow.test.MusicCutView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

fun MainFragmentEx.addMusic(song: LocalSong) {
    // The flag defaults to true and is set to false before the tutorial starts, so the tutorial is
    // shown only while the stored value is missing or true, even if the user leaves it unfinished.
    val isShowTutorial = Hawk.get("cut", true)
    if (isShowTutorial) {
        Hawk.put("cut", false)
        tutorialCutMusic(song)
    } else {
        afterTutorial(song)
    }
}

fun MainFragmentEx.tutorialCutMusic(song: LocalSong) {
    // The regular cut layout stays hidden while the tutorial panel slides in, and afterTutorial
    // shows it again.
    val cutMusicView = view?.findViewById<View>(R.id.layout_cut_music_new)
    if (cutMusicView != null) cutMusicView.gone()
    animationShowFromBottom(view?.findViewById<View>(R.id.layoutTutorial))
    var isNudging = true
    view?.findViewById<TextView>(R.id.tv_music_content_mainTutorial)?.text = song.songTitle
    // Both lengths go in as milliseconds. For example, a 12.5 s video becomes 12500 and a 40 s
    // song becomes 40000. Without a video maker the video length is 0.
    requireView().findViewById<MusicCutView>(R.id.viewCutMusicTutorial)
        .setTime(((mVideoMaker?.totalDuration ?: 0f) * 1000).roundToInt(), song.duration * 1000)
    // Nudges the cut handles back and forth until the first tutorial tap, or until the view is gone
    CoroutineScope(Dispatchers.Main).launch {
        // One cycle moves the handles 20 px inward over 100 ms, then back over 500 ms. The flag and
        // the view are read once per cycle, so the loop ends only after the current cycle of about
        // 600 ms.
        while (isNudging && view != null) {
            view?.findViewById<ImageView>(R.id.imvLeft)?.animate()?.translationX(20f)
                ?.setDuration(100)?.start()
            view?.findViewById<ImageView>(R.id.imvRight)?.animate()?.translationX(-20f)
                ?.setDuration(100)?.start()
            delay(100)
            view?.findViewById<ImageView>(R.id.imvLeft)?.animate()?.translationX(-20f)
                ?.setDuration(500)?.start()
            view?.findViewById<ImageView>(R.id.imvRight)?.animate()?.translationX(20f)
                ?.setDuration(500)?.start()
            delay(500)
        }
    }
    // Both listeners below capture this counter and isNudging, so a tap on the background or on
    // the tutorial panel moves the same sequence forward: step 0 to 1, then 1 to 2, and at 2 the
    // tutorial closes.
    var checkClick = 0
    requireView().findViewById<View>(R.id.viewCutCustomBackground).setOnClickListener {
        when (checkClick) {
            // Step 0 stops the nudge loop, hides both handles, and cross-fades the tap-to-play
            // hint out and the change hint in over 500 ms. These animators have no start call
            // because a ViewPropertyAnimator starts on its own at the next frame.
            0 -> {
                isNudging = false
                requireView().findViewById<ConstraintLayout>(R.id.clTapToPlay).alpha = 1f
                requireView().findViewById<ConstraintLayout>(R.id.clChange).alpha = 0f
                requireView().findViewById<ImageView>(R.id.imvLeft).alpha = 0f
                requireView().findViewById<ImageView>(R.id.imvRight).alpha = 0f
                requireView().findViewById<ConstraintLayout>(R.id.clTapToPlay).animate().alpha(0f)
                    .setDuration(500)
                requireView().findViewById<ConstraintLayout>(R.id.clChange).animate().alpha(1f)
                    .setDuration(500)
                requireView().findViewById<View>(R.id.viewCutCustomBackground).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.viewChangeBackground).visibility = View.GONE
                checkClick++
            }

            // Step 1 cross-fades the change hint out and the remove hint in, then swaps which
            // background view is visible.
            1 -> {
                requireView().findViewById<ConstraintLayout>(R.id.clChange).alpha = 1f
                requireView().findViewById<ConstraintLayout>(R.id.clRemove).alpha = 0f
                requireView().findViewById<ConstraintLayout>(R.id.clChange).animate().alpha(0f)
                    .setDuration(500)
                requireView().findViewById<ConstraintLayout>(R.id.clRemove).animate().alpha(1f)
                    .setDuration(500)
                requireView().findViewById<View>(R.id.viewChangeBackground).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.viewRemoveBackground).visibility = View.GONE
                checkClick++
            }

            // Step 2 hides the whole tutorial and adds the song through the normal path.
            2 -> {
                requireView().findViewById<View>(R.id.layoutTutorial).visibility = View.GONE
                afterTutorial(song)

            }
        }
    }

    // Runs the same three steps as the background listener, this time on the tutorial panel
    // itself.
    requireView().findViewById<ConstraintLayout>(R.id.clTutorial).setOnClickListener {
        when (checkClick) {
            0 -> {
                isNudging = false
                requireView().findViewById<ConstraintLayout>(R.id.clTapToPlay).alpha = 1f
                requireView().findViewById<ConstraintLayout>(R.id.clChange).alpha = 0f
                requireView().findViewById<ImageView>(R.id.imvLeft).alpha = 0f
                requireView().findViewById<ImageView>(R.id.imvRight).alpha = 0f
                requireView().findViewById<ConstraintLayout>(R.id.clTapToPlay).animate().alpha(0f)
                    .setDuration(500)
                requireView().findViewById<ConstraintLayout>(R.id.clChange).animate().alpha(1f)
                    .setDuration(500)
                requireView().findViewById<View>(R.id.viewCutCustomBackground).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.viewChangeBackground).visibility = View.GONE
                checkClick++
            }

            1 -> {
                requireView().findViewById<ConstraintLayout>(R.id.clChange).alpha = 1f
                requireView().findViewById<ConstraintLayout>(R.id.clRemove).alpha = 0f
                requireView().findViewById<ConstraintLayout>(R.id.clChange).animate().alpha(0f)
                    .setDuration(500)
                requireView().findViewById<ConstraintLayout>(R.id.clRemove).animate().alpha(1f)
                    .setDuration(500)
                requireView().findViewById<View>(R.id.viewChangeBackground).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.viewRemoveBackground).visibility = View.GONE
                checkClick++
            }

            2 -> {
                requireView().findViewById<View>(R.id.layoutTutorial).visibility = View.GONE
                afterTutorial(song)
            }
        }
    }
}

fun MainFragmentEx.actionAddMusic(song: LocalSong) {
    view?.findViewById<TextView>(R.id.tv_music_content_main)?.text = song.songTitle
    // The title is set before this check, so it still appears when there is no video maker, though
    // nothing else happens then.
    if (mVideoMaker == null) return
    val videoTotalDuration = mVideoMaker!!.totalDuration
    val totalDurationMusic = song.duration
    view?.findViewById<MusicCutView>(R.id.viewCutMusic)
        ?.setTime((1000 * videoTotalDuration).roundToInt(), totalDurationMusic * 1000)
    // Works out how many whole seconds of music to use. A 40 s song over a 12.5 s video is longer,
    // so looping is off and 12.5 is truncated to 12. An 8 s song over the same video loops and
    // uses all 8 s.
    val realMusic = if (totalDurationMusic > videoTotalDuration) {
        myVideoPlayer?.setLoopMusic(false)
        videoTotalDuration.toInt()
    } else {
        myVideoPlayer?.setLoopMusic(true)
        totalDurationMusic
    }
    // The range starts at 0 and lasts realMusic seconds, and it is given to the video maker before
    // the file path is checked.
    mVideoMaker?.setMusicNew(song, 0, realMusic)
    // Only a non-blank data path turns audio on. It then replaces the player's track with the same
    // 0 to realMusic range, adds the file to the video maker and resets the shared volume to full.
    if (song.songData != null) {
        val songData = song.songData
        if (songData.isNotBlank()) {
            setAudioVideo(true)
            myVideoPlayer?.clearMusic()
            myVideoPlayer?.setMusic(song.songData, 0, realMusic)
            mVideoMaker?.addAudio(song.songData)
            VideoMaker.VOLUME = 1.0f
            mVideoMaker?.totalDuration
        }
    }
}

fun MainFragmentEx.afterTutorial(song: LocalSong) {
    // Shows the regular cut layout again, which undoes the hiding done by tutorialCutMusic, before
    // the song is added.
    view?.findViewById<View>(R.id.layout_cut_music_new)?.show()
    actionAddMusic(song)
}

package com.syneno.slideshow.fragment.main

import com.syneno.slideshow.components.MyVideoPlayer
import com.syneno.slideshow.fragment.BaseFragment
import com.syneno.slideshow.imagetovideo.VideoMaker

/** What the slideshow editor shares with its music code: the maker, the preview player and the audio flag. */
open class MainFragmentEx : BaseFragment() {
    var mVideoMaker: VideoMaker? = null
    var myVideoPlayer: MyVideoPlayer? = null

    /** A song with a file was added, so the render mixes audio in. */
    var hasAudio = false
        private set

    fun setAudioVideo(audio: Boolean) {
        hasAudio = audio
    }
}

package com.syneno.slideshow.utils

object MusicUtils {
    /** Tag shared by online downloads, so they can be cancelled together. */
    const val MUSIC_DOWNLOAD_TAG = "MUSIC_DOWNLOAD_TAG"
}

package com.syneno.slideshow.models

/** A song handed to the editor: title, length in seconds and the path of its file. */
data class LocalSong(val songTitle: String, val duration: Int, val songData: String?)

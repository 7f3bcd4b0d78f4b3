package com.syneno.slideshow.models

/** A saved video: its file, name and last-modified time. */
data class MyVideo(val path: String, val name: String, val date: Long)

package com.syneno.slideshow.fragment.template

/** A photo placed into a template slot. */
data class ImageNewModel(var id: Long = 0, var path: String? = null)

package com.syneno.slideshow.models

/** One slide of the slideshow: an image file shown for [duration] seconds. */
class ImageModel(var path: String, var duration: Int = 3)

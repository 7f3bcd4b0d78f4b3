package com.syneno.slideshow.models

/** A saved editing draft. */
class DrafVideoModel(var gifTheme: GifTheme? = null)

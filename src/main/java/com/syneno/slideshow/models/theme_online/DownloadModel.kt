package com.syneno.slideshow.models.theme_online

import com.syneno.slideshow.enumm.TYPE_EDIT

/** One file of a queued download. */
class DownloadModel(val type: TYPE_EDIT, val url: String)

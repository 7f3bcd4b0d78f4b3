package com.syneno.slideshow.imagetovideo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {
    /** A time stamp as used in output file names, e.g. 20240131_154502. */
    fun parseTimeStampToString(timeMillis: Long): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(timeMillis))
}

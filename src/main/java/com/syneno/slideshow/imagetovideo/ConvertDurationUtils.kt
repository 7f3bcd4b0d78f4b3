/*
 * Formats seconds as zero-padded minutes and seconds: 125 gives 02:05.
 */
package com.syneno.slideshow.imagetovideo

object ConvertDurationUtils {
    /** Seconds as "mm:ss". */
    @JvmStatic
    fun convertDurationText(seconds: Int): String = String.format("%02d:%02d", seconds / 60, seconds % 60)
}

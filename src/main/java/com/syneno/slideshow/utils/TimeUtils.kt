/*
 * Formats milliseconds as zero-padded minutes and seconds, dropping any fraction; 125000 gives
 * "02:05".
 */
package com.syneno.slideshow.utils

object TimeUtils {
    /** Milliseconds as "mm:ss". */
    @JvmStatic
    fun formatMillisToTimeProgress(millis: Long): String {
        val seconds = millis / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }
}

/*
 * Provides Context extensions for display size in pixels and for dp/pixel conversion from the
 * current display metrics; they work only with this object in scope.
 */
package com.syneno.slideshow.utils

import android.content.Context
import android.util.TypedValue

object DeviceDimensionsHelper {

    /**
     * Width is returned as a Float and height as an Int.
     */
    val Context.displayWidth: Float get() = resources.displayMetrics.widthPixels.toFloat()

    val Context.displayHeight: Int get() = resources.displayMetrics.heightPixels

    fun Context.convertDpToPixel(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp, resources.displayMetrics
        )
    }
    fun Context.convertPixelsToDp(px: Float): Float {
        // 160 dpi is the dp baseline. For example, at 480 dpi, 300 px / 3 = 100 dp.
        return px / (resources.displayMetrics.densityDpi / 160f);
    }




}

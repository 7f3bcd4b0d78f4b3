package com.syneno.slideshow.customView

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/** Draws its text with the given typeface (TypefaceSpan only takes a family name). */
class CustomTypefaceSpan(family: String, private val newType: Typeface?) : TypefaceSpan(family) {
    override fun updateDrawState(ds: TextPaint) {
        ds.typeface = newType
    }

    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = newType
    }
}

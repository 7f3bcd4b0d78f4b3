/*
 * Shorthand for setting a view's visibility and tinting an ImageView's image.
 */
package com.syneno.slideshow.common

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat

fun View.gone() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Unlike gone, the view keeps its layout space.
 */
fun View.hide() {
    visibility = View.INVISIBLE
}

fun ImageView.setImageTint(color: Int) {
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
}

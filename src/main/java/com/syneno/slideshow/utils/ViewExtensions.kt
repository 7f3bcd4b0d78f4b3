/*
 * Small View and Fragment helpers for an endless spin, a tap-guarded press-scale click and a short
 * toast.
 */
package com.syneno.slideshow.utils

import android.os.SystemClock
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/** Spins the view (a loading spinner) without end. */
fun View.rotateImage() {
    // Rotates about the view's own centre, one full turn per second, at a steady speed and without
    // end.
    val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
    rotate.duration = 1000
    rotate.repeatCount = Animation.INFINITE
    rotate.interpolator = LinearInterpolator()
    startAnimation(rotate)
}

fun rotateImage(view: ImageView) = view.rotateImage()

/**
 * One timestamp is shared by every view using setPreventDoubleClickScaleView, so a tap on one such
 * view blocks taps on all of them for 500 ms.
 */
private var lastScaleClick = 0L

/** A press-scale click that ignores taps within 500 ms of the last one. */
fun View.setPreventDoubleClickScaleView(action: () -> Unit) {
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastScaleClick < 500) return@setOnClickListener
        lastScaleClick = now
        ViewUtils.scaleThen(this, action)
    }
}

/**
 * Shows nothing once the fragment has no context.
 */
fun Fragment.displayToast(@StringRes resId: Int) {
    context?.let { Toast.makeText(it, resId, Toast.LENGTH_SHORT).show() }
}

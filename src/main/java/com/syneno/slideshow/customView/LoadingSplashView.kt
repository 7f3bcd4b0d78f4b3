/*
 * An indeterminate loading bar. A repeating ValueAnimator runs progress from 0 to 1 every 1.2 s,
 * and each update redraws a rounded track plus a segment a third of the width that slides from
 * beyond the left edge to beyond the right. The sweep starts only when test is called and stops
 * when the view is detached.
 */
package com.syneno.slideshow.customView

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** The splash's loading bar: a track with a segment sweeping across it. */
class LoadingSplashView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#33FFFFFF") }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF4081") }
    private val rect = RectF()
    private var progress = 0f
    private var animator: ValueAnimator? = null

    /** Starts the sweep. */
    fun test() {
        // Cancelling first means repeated calls never leave two animators driving progress.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1200
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // A radius of half the height gives fully rounded ends.
        val r = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, r, r, track)
        val segment = width / 3f
        // For example, at width 300 the segment is 100, and left moves from -100 at progress 0 to
        // 300 at progress 1, so the segment enters and leaves fully.
        val left = -segment + (width + segment) * progress
        // Clipped to the track, so a segment that is partly off the bar is drawn shorter.
        rect.set(left.coerceAtLeast(0f), 0f, (left + segment).coerceAtMost(width.toFloat()), height.toFloat())
        canvas.drawRoundRect(rect, r, r, bar)
    }
}

/*
 * Draws a rounded track and, over it, a bar whose width is the clamped percent of the view width.
 * setProgress redraws the bar.
 */
package com.syneno.slideshow.customView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A horizontal bar filled to the download progress (0-100). */
class ProgressDownloadView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#DDDDDD") }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F35B43") }
    private var percent = 0f

    fun setProgress(progress: Float) {
        // Values outside the range are clamped, so 150 becomes 100 and -5 becomes 0.
        percent = progress.coerceIn(0f, 100f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val r = height / 2f
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, track)
        // For example, at width 200, 25 percent fills 50 px.
        canvas.drawRoundRect(0f, 0f, width * percent / 100f, height.toFloat(), r, r, bar)
    }
}

/*
 * Draws a horizontal bar across the middle 40% of the view's height. The whole bar is grey, and an
 * orange part from the left shows how much of the song the video covers. Nothing is drawn until a
 * song length above zero is set.
 */
package com.syneno.slideshow.test

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A song as a bar, with the part that plays under the video highlighted. */
class MusicCutView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var videoMs = 0
    private var songMs = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setTime(videoMs: Int, songMs: Int) {
        this.videoMs = videoMs
        this.songMs = songMs
        // Requests a redraw so that the new times show.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (songMs <= 0) return
        paint.color = Color.GRAY
        canvas.drawRect(0f, height * 0.3f, width.toFloat(), height * 0.7f, paint)
        paint.color = Color.parseColor("#FCA352")
        // The orange width is video time over song time, capped at the full width. For example,
        // 30000 over 120000 fills a quarter; a video longer than the song fills the whole bar.
        canvas.drawRect(0f, height * 0.3f, width * minOf(1f, videoMs.toFloat() / songMs), height * 0.7f, paint)
    }
}

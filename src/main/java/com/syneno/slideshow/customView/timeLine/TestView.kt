/*
 * Draws the timeline, with one block per slide whose width is its duration times secondToPixel, a
 * sixteenth of the screen width. Blocks start at startX, half a screen in. The measured width is
 * the content plus one screen, so at scroll x the centre line sits over second x / secondToPixel.
 * The scroll owner passes its position to updateMinMaxDrawImage, so only blocks on screen are
 * drawn and clickAdjustTime can find the slide under the centre. A tap near a gap marker reports
 * onClickTransition; a tap on a block starts duration editing through the listener.
 */
package com.syneno.slideshow.customView.timeLine

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.syneno.slideshow.interfaces.timeLine.TimeLineListener
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.models.ImageModel
import kotlin.math.abs

/**
 * The clip timeline: one block per slide, as wide as its duration, with a transition marker
 * between slides. Half a screen of space on each side lets every time reach the centre line.
 */
class TestView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * One per gap between slides; hasTransition picks the marker colour.
     */
    class TransitionDrawModel(var hasTransition: Boolean)

    private val screenWidth = PhotorTool.getDisplayInfo().widthPixels
    /**
     * For example, a 1080 px screen gives 67 px per second, since integer division drops the .5,
     * so about 16 s span one screen.
     */
    private val secondToPixel = screenWidth / 16
    /**
     * A lead-in of half a screen, so second 0 can sit under the centre line.
     */
    private val startX = screenWidth / 2
    private var listener: TimeLineListener? = null
    private var images: List<ImageModel> = emptyList()
    val listTransition = ArrayList<TransitionDrawModel>()
    /**
     * Thumbnails decoded successfully are kept by path, so they are not decoded on every draw.
     */
    private val thumbs = HashMap<String, Bitmap?>()
    /**
     * The parent's horizontal scroll in pixels, used to skip blocks that are off screen.
     */
    private var scrollPx = 0

    /** The gap last tapped: its transition goes between slides selectedGap and selectedGap + 1. */
    var selectedGap = -1
        private set
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 28f }
    private val markerRadius = 18f

    fun setTimeLineListener(listener: TimeLineListener) {
        this.listener = listener
    }

    /** Shows [list]; without [transitions] the markers keep their state. */
    fun setListImage(list: MutableList<ImageModel>?, transitions: List<GifTransition?>?) {
        images = list ?: emptyList()
        // n slides have n - 1 gaps; an empty list has 0.
        val gaps = maxOf(images.size - 1, 0)
        if (transitions != null) {
            listTransition.clear()
            // Gap i gets a marker when transitions[i] is not null; missing entries count as no
            // transition.
            for (i in 0 until gaps) listTransition.add(TransitionDrawModel(transitions.getOrNull(i) != null))
        }
        // Trimming and padding keep one marker per gap while keeping existing states. For example,
        // going from 4 slides to 3 drops the last of 3 markers.
        while (listTransition.size > gaps) listTransition.removeAt(listTransition.size - 1)
        while (listTransition.size < gaps) listTransition.add(TransitionDrawModel(false))
        // The width depends on the durations, so a new measure is needed.
        requestLayout()
        invalidate()
    }

    /** Sets how long slide [position] lasts, then leaves time editing. */
    fun setImageDuration(position: Int, seconds: Int) {
        // A position out of range changes nothing, but the listener is still told.
        images.getOrNull(position)?.duration = seconds
        requestLayout()
        invalidate()
        listener?.updateDuration()
        listener?.isEditNormal()
    }

    fun updateMinMaxDrawImage(scrollX: Int) {
        scrollPx = scrollX
        invalidate()
    }

    fun resetMinMaxDrawImage() = updateMinMaxDrawImage(0)

    /**
     * For example, with 10 s at 67 px per second, percent 0.5 gives 335.
     */
    fun getScrollByPercent(percent: Float): Int = (totalSeconds() * secondToPixel * percent).toInt()

    /** Starts editing the duration of the slide under the centre line. */
    fun clickAdjustTime() {
        if (images.isEmpty()) return
        listener?.isEditTime()
        // scrollPx + startX is the content x under the centre line.
        listener?.onEditTimeImage(indexAt(scrollPx + startX))
    }

    private fun totalSeconds() = images.sumOf { it.duration }

    /**
     * For example, second 3 with startX 540 and 67 px per second gives 741.
     */
    private fun xOf(second: Int) = (startX + second * secondToPixel).toFloat()

    /**
     * Walks the running slide ends and returns the first slide that ends right of x. For example,
     * with durations 2 and 3 at 67 px per second, the ends are 674 and 875, so x 700 gives slide
     * 1. Anything past the end gives the last slide, and an empty list gives -1.
     */
    private fun indexAt(x: Int): Int {
        var end = 0
        images.forEachIndexed { i, image ->
            end += image.duration
            if (x < xOf(end)) return i
        }
        return images.size - 1
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The height comes from super; the width is the content plus one screen.
        setMeasuredDimension(totalSeconds() * secondToPixel + screenWidth, measuredHeight)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event is consumed so that UP arrives, but only UP acts.
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        var end = 0
        for (i in listTransition.indices) {
            // listTransition has images.size - 1 entries after setListImage, so images[i] exists
            // here.
            end += images[i].duration
            // A hit counts within 27 px of a marker centre, which is 1.5 times its radius.
            if (abs(event.x - xOf(end)) <= markerRadius * 1.5f) {
                selectedGap = i
                listener?.onClickTransition(i)
                return true
            }
        }
        // Only taps on slide blocks count; taps in the side margins do nothing.
        if (event.x >= startX && event.x < xOf(totalSeconds())) {
            listener?.isEditTime()
            listener?.onEditTimeImage(indexAt(event.x.toInt()))
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        var start = 0
        images.forEachIndexed { i, image ->
            val rect = RectF(xOf(start), 0f, xOf(start + image.duration), height.toFloat())
            start += image.duration
            // start has already moved on, so skipping a block here keeps later blocks in place.
            // Blocks fully outside the visible window are neither drawn nor decoded.
            if (rect.right < scrollPx || rect.left > scrollPx + screenWidth) return@forEachIndexed
            val thumb = thumbs.getOrPut(image.path) {
                // inSampleSize 8 decodes at an eighth of the width and height.
                BitmapFactory.decodeFile(image.path, BitmapFactory.Options().apply { inSampleSize = 8 })
            }
            paint.color = Color.DKGRAY
            canvas.drawRect(rect, paint)
            // The whole thumbnail is stretched to fill its block.
            thumb?.let { canvas.drawBitmap(it, Rect(0, 0, it.width, it.height), rect, null) }
            paint.color = Color.WHITE
            canvas.drawText("${image.duration}s", rect.left + 8, rect.bottom - 8, paint)
            listTransition.getOrNull(i)?.let {
                paint.color = if (it.hasTransition) Color.parseColor("#FCA352") else Color.WHITE
                // The marker sits at the block's right edge, which is the gap after slide i. The
                // last slide has none, since getOrNull returns null there.
                canvas.drawCircle(rect.right, rect.centerY(), markerRadius, paint)
            }
        }
    }
}

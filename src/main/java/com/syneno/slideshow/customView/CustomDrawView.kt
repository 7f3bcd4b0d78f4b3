/*
 * Overlays stickers (bitmaps) and texts on the preview. Each item is drawn only while the
 * preview's current time, in milliseconds, lies within its start to start plus duration window.
 * Positions are stored as fractions of the view size, so an item keeps its relative place when the
 * view is resized. Touch is handled only in the preview's sticker mode: a down selects the topmost
 * visible item under the finger and reports it through onSelect, and moves drag that item. addItem
 * selects the new item, and removeItem drops the selection if the selected item is removed.
 */
package com.syneno.slideshow.customView

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.syneno.slideshow.imagetovideo.CustomPreviewView
import com.syneno.slideshow.models.GifImage

/**
 * The layer over the preview that shows stickers and texts in their time window (the preview's
 * current second) and, in sticker mode, lets the finger select and move them.
 */
class CustomDrawView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * x and y are the centre as fractions from 0 to 1 of the view width and height; a new item
     * starts in the middle.
     */
    private class Item(val gif: GifImage, val bitmap: Bitmap?, val text: String?, var x: Float = 0.5f, var y: Float = 0.5f)

    private var previewView: CustomPreviewView? = null
    private val items = ArrayList<Item>()
    private var selected: Item? = null
    /**
     * Updated after every touch event, so each move is measured from the event before it.
     */
    private var lastX = 0f
    private var lastY = 0f
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 48f; textAlign = Paint.Align.CENTER }
    private val framePaint = Paint().apply { color = Color.parseColor("#FCA352"); style = Paint.Style.STROKE; strokeWidth = 3f }

    /**
     * The id of the selected item, or null when nothing is selected.
     */
    val selectedId: String? get() = selected?.gif?.id

    /** Called with the item a touch selects. */
    var onSelect: ((GifImage) -> Unit)? = null

    fun setCustomPreviewView(view: CustomPreviewView) {
        previewView = view
    }

    fun addItem(gif: GifImage, bitmap: Bitmap?, text: String?) {
        items.add(Item(gif, bitmap, text))
        // The new item becomes the selected one, and select redraws.
        select(gif.id)
    }

    fun removeItem(id: String) {
        items.removeAll { it.gif.id == id }
        // Clearing the selection means no frame is drawn for an item that is gone.
        if (selected?.gif?.id == id) selected = null
        invalidate()
    }

    fun select(id: String?) {
        // An unknown or null id clears the selection.
        selected = items.firstOrNull { it.gif.id == id }
        invalidate()
    }

    private fun visible(item: Item): Boolean {
        // Without a preview, the time counts as 0. For example, start 1000 and duration 2000 show
        // the item from 1.0 s to 3.0 s, with both ends included.
        val ms = ((previewView?.currentSecond ?: 0f) * 1000).toInt()
        return ms >= item.gif.start && ms <= item.gif.start + item.gif.duration
    }

    private fun bounds(item: Item): RectF {
        val cx = item.x * width
        val cy = item.y * height
        // A sticker is half of width / 8 on each side, so a quarter of the view wide; a text box
        // is as wide as the measured text.
        val half = if (item.bitmap != null) width / 8f else textPaint.measureText(item.text ?: "") / 2
        // The sticker keeps its aspect ratio: a 400x200 bitmap in an 800 px view gives half 100
        // and halfH 50. For text, the half height is half the text size, which is 24.
        val halfH = if (item.bitmap != null) half * item.bitmap.height / item.bitmap.width else textPaint.textSize / 2
        return RectF(cx - half, cy - halfH, cx + half, cy + halfH)
    }

    override fun onDraw(canvas: Canvas) {
        for (item in items) {
            if (!visible(item)) continue
            val rect = bounds(item)
            // With a null source rect, the whole bitmap is scaled into the box.
            if (item.bitmap != null) canvas.drawBitmap(item.bitmap, null, rect, null)
            else canvas.drawText(item.text ?: "", rect.centerX(), rect.bottom - 8, textPaint)
            // The selected item gets a frame around its box.
            if (item == selected) canvas.drawRect(rect, framePaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false outside sticker mode lets touches pass to the views below.
        if (previewView?.stickerMode != true) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // lastOrNull picks the topmost item, since later items are drawn over earlier
                // ones. A miss returns false, so the gesture is not taken and later moves do not
                // arrive.
                val hit = items.lastOrNull { visible(it) && bounds(it).contains(event.x, event.y) } ?: return false
                selected = hit
                onSelect?.invoke(hit.gif)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> selected?.let {
                // The pixel delta is turned into a fraction and clamped so the centre stays inside
                // the view; for example, 20 px in a 400 px view adds 0.05.
                it.x = (it.x + (event.x - lastX) / width).coerceIn(0f, 1f)
                it.y = (it.y + (event.y - lastY) / height).coerceIn(0f, 1f)
                invalidate()
            }
        }
        // These are stored on down too, so the first move is measured from the touch point.
        lastX = event.x
        lastY = event.y
        return true
    }
}

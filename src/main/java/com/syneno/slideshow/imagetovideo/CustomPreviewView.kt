/*
 * Draws one preview frame of a VideoMaker. showSecond stores the time, and rePreview looks up the
 * slide at that second and decodes its file only when the path differs from the cached one. onDraw
 * centres a box of the maker's ratio in the view, fills the rest with black, fits the bitmap
 * inside the box keeping its aspect, and adds the app name when the maker's watermark flag is set.
 * After the maker's slides change, call rePreview so the cached bitmap is refreshed.
 */
package com.syneno.slideshow.imagetovideo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.syneno.slideshow.R

/** Draws the frame of the slideshow at [currentSecond], in the video's ratio, with the watermark. */
class CustomPreviewView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var videoMaker: VideoMaker? = null
    var currentSecond = 0f
        private set

    /** Sticker mode: the draw layer over the preview takes the touches. */
    var stickerMode = false
        private set

    fun setChangerSticker(changer: Boolean) {
        stickerMode = changer
    }
    private var bitmap: Bitmap? = null
    private var bitmapPath: String? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 36f }

    fun showSecond(second: Float) {
        currentSecond = second
        rePreview()
    }

    /** Draws again from the maker's current state. */
    fun rePreview() {
        val path = videoMaker?.imageAt(currentSecond)?.path
        // Reusing the bitmap for an unchanged path avoids decoding a file on every time update. A
        // null path clears the bitmap.
        if (path != bitmapPath) {
            bitmapPath = path
            bitmap = path?.let { decode(it) }
        }
        invalidate()
    }

    private fun decode(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Doubles the sample size while half the decoded width stays at least 720. For a 3000-wide
        // image: 1500 gives 2, 750 gives 4, then 375 stops, so the image decodes 750 wide. An
        // unreadable file leaves outWidth at -1 and sample at 1.
        while (bounds.outWidth / (sample * 2) >= 720) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    override fun onDraw(canvas: Canvas) {
        val maker = videoMaker ?: return
        // The smaller scale keeps the whole box inside the view. With a 1 by 1 ratio in a
        // 1000x1600 view, scale is 1000, and the box is 1000x1000 and starts 300 down.
        val scale = minOf(width.toFloat() / maker.ratio.width, height.toFloat() / maker.ratio.height)
        val w = maker.ratio.width * scale
        val h = maker.ratio.height * scale
        val frame = RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        canvas.drawColor(Color.BLACK)
        bitmap?.let { b ->
            val fit = minOf(frame.width() / b.width, frame.height() / b.height)
            val dst = RectF(0f, 0f, b.width * fit, b.height * fit)
            dst.offset(frame.centerX() - dst.centerX(), frame.centerY() - dst.centerY())
            canvas.drawBitmap(b, Rect(0, 0, b.width, b.height), dst, null)
        }
        // The white text sits 16 pixels in from the box's bottom-left corner.
        if (maker.watermark) canvas.drawText(context.getString(R.string.app_name), frame.left + 16, frame.bottom - 16, paint)
    }
}

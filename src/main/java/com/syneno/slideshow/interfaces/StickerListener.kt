/*
 * A callback for a chosen sticker bitmap, possibly null, with an unlock flag.
 */
package com.syneno.slideshow.interfaces

import android.graphics.Bitmap

interface StickerListener {
    fun onPickSticker(bitmap: Bitmap?, isUnlock: Boolean)
}

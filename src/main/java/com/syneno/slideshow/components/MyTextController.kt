package com.syneno.slideshow.components

import android.widget.EditText

/** Adds the typed text over the video as an overlay with its own time window. */
class MyTextController(private val editText: EditText, private val stickerController: MyStickerController) {
    /** False when there is no text to add. */
    fun addText(): Boolean {
        val text = editText.text.toString().trim()
        if (text.isEmpty()) return false
        stickerController.addOverlay(null, text)
        editText.setText("")
        return true
    }
}

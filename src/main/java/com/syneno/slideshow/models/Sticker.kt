package com.syneno.slideshow.models

class Sticker {
    /** Asset path of the sticker image. */
    var stickerLink: String = ""
}

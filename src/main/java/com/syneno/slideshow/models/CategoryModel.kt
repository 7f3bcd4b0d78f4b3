package com.syneno.slideshow.models

/** A sticker category: one tab and one page of the sticker panel. */
class CategoryModel(
    val name: String,
    val author: String,
    val isPro: Boolean,
    val listSticker: ArrayList<Sticker>,
    val isLocal: Boolean
)

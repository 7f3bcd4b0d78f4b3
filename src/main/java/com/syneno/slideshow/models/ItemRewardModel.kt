package com.syneno.slideshow.models

import com.syneno.slideshow.enumm.TYPE_ITEM_UNLOCK

/** The item the gift box hands out: a theme or a transition. */
data class ItemRewardModel(
    val type: TYPE_ITEM_UNLOCK,
    val name: String,
    val gifTheme: GifTheme? = null,
    val gifTransition: GifTransition? = null
)

package com.syneno.slideshow.models

/** A share target on the save screen. */
data class ItemShare(val Name: String, val icon: Int)

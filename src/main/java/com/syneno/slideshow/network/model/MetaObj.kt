/*
 * Pairs two page numbers, current and last, that accompany the category list in a Respone.
 */
package com.syneno.slideshow.network.model

data class MetaObj(
    val current_page:Int,
    val last_page:Int
)

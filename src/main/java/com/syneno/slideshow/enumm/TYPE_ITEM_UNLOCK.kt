/*
 * Kind of pro item; GifFragment.canUse compares it with the gift item's type.
 */
package com.syneno.slideshow.enumm

enum class TYPE_ITEM_UNLOCK {
    THEME, TRANSITION
}

/*
 * Three constants, NONE, THEMES and TRANSITION, with no fields or methods.
 */
package com.syneno.slideshow.enumm

enum class TYPE_CATEGORY_XMAT {
    NONE, THEMES, TRANSITION
}

/*
 * Four constants: THEME, TRANSITION, MUSIC and TEMPLATE, with no fields.
 */
package com.syneno.slideshow.enumm

enum class TYPE_EDIT {
    THEME, TRANSITION, MUSIC, TEMPLATE
}

/*
 * Four constants, NONE, CENTER, LEFT and RIGHT, with no fields.
 */
package com.syneno.slideshow.enumm

enum class THUMB {
    NONE, CENTER, LEFT, RIGHT
}

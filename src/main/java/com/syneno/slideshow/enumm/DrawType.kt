/*
 * Declares two constants, NORMAL and EDIT_TIME, with no fields or methods.
 */
package com.syneno.slideshow.enumm

enum class DrawType {
    NORMAL, EDIT_TIME
}

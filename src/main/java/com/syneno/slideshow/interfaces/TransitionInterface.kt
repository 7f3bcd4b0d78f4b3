/*
 * A listener for the transition picker: a chosen transition plus two apply actions.
 */
package com.syneno.slideshow.interfaces

import com.syneno.slideshow.models.GifTransition

interface TransitionInterface {
    fun onClickTransition(transition: GifTransition)
    fun onApplyAll()
    fun onApplyTransition()
}

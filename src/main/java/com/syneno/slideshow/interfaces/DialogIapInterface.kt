package com.syneno.slideshow.interfaces

/** Buttons of the premium offer dialog. */
interface DialogIapInterface {
    fun cancelIap()
    fun onChange()
}

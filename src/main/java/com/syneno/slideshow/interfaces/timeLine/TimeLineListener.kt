/*
 * Callbacks for timeline events: image-time edits, transition taps, mode switches and bar drags.
 */
package com.syneno.slideshow.interfaces.timeLine

interface TimeLineListener {
    fun onEditTimeImage(position: Int)
    fun updateDuration()
    fun isEditNormal()
    fun onClickTransition(position: Int)
    fun isEditTime()
    fun dragBar(x: Int)
}

package com.syneno.slideshow.template.detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.syneno.slideshow.models.template.TemplateNewModel

/** Shared by the detail screen and its pages (activity scope). */
class DetailTemplateViewModel : ViewModel() {
    val isPauseAll = MutableLiveData(false)
    val positionPlay = MutableLiveData<Int?>()
    val popEvent = MutableLiveData(false)
    val templateUseEvent = MutableLiveData<TemplateNewModel?>()

    /** The template a page hands on for use; the host screen takes it from templateUseEvent. */
    var templateUse: TemplateNewModel?
        get() = templateUseEvent.value
        set(value) {
            templateUseEvent.value = value
        }

    fun pop() {
        popEvent.value = true
    }
}

package com.syneno.slideshow.viewmodel

import androidx.lifecycle.MutableLiveData

/** True while the download dialog is up. */
class DialogViewModel : MutableLiveData<Boolean>()

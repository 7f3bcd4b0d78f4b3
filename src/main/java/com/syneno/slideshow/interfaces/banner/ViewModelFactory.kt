/*
 * Builds MainViewModel with the given ApiHelper. Asking it for any ViewModel class that
 * MainViewModel cannot be assigned to throws IllegalArgumentException.
 */
package com.syneno.slideshow.interfaces.banner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(private val apiHelper: ApiHelper) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) return MainViewModel(apiHelper) as T
        throw IllegalArgumentException("Unknown class name")
    }
}

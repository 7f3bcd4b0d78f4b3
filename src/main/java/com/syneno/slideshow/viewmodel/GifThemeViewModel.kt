/*
 * Loads GIF theme categories and the themes of a category through GifThemeUtils and publishes each
 * result as LiveData.
 */
package com.syneno.slideshow.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.syneno.slideshow.models.DataCategory
import com.syneno.slideshow.models.GifTheme
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.models.music.Music
import com.syneno.slideshow.utils.GifThemeUtils

class GifThemeViewModel : ViewModel() {
    private val utils = GifThemeUtils()
    val listGifCategory = MutableLiveData<List<DataCategory>?>()
    /** The themes of the last category loaded by getDataGif. */
    val listGifTheme = MutableLiveData<List<GifTheme>?>()

    /** Theme categories (module 3). */
    fun getDataGifCategory() {
        // postValue may be called from any thread; observers receive the value on the main thread.
        utils.getCategoryThemeJson { listGifCategory.postValue(it) }
    }

    fun getDataGif(moduleId: String, id: String, listMusic: ArrayList<Music>?, mapTran: HashMap<String, ArrayList<GifTransition>>?) {
        // Each load replaces listGifTheme, so observers only see the last category requested.
        utils.getTheme(id, listMusic, mapTran) { listGifTheme.postValue(it) }
    }
}

/*
 * Loads every transition category and then each category's transitions, and caches the combined
 * map in memory.
 */
package com.syneno.slideshow.viewmodel

import androidx.lifecycle.ViewModel
import com.syneno.slideshow.models.GifTransition
import com.syneno.slideshow.utils.GifTransitionUtils

class GifTransitionViewModel : ViewModel() {
    private val utils = GifTransitionUtils()
    /**
     * Stays null until a full load has completed; after that it is returned directly.
     */
    private var mapTransition: HashMap<String, ArrayList<GifTransition>>? = null

    /** Every transition category (module 2) with its items, keyed by category id; loaded once, then served from memory. */
    fun getAllDataGif(result: (HashMap<String, ArrayList<GifTransition>>) -> Unit) {
        // A cached map is passed to result at once, on the calling thread.
        mapTransition?.let { return result(it) }
        utils.getCategoryTransitionJson { listCategory ->
            val map = HashMap<String, ArrayList<GifTransition>>()
            // With no categories no per-category callback will ever come, so the empty map
            // completes the load here.
            if (listCategory.isEmpty()) {
                mapTransition = map
                result(map)
            }
            listCategory.forEach { category ->
                utils.getTransition(category.id, category.moduleId) { list ->
                    synchronized(map) {
                        map[category.id] = list
                        // The load is complete once the map holds one key per category: with three
                        // categories, result fires when the third list arrives.
                        if (map.size == listCategory.size) {
                            mapTransition = map
                            result(map)
                        }
                    }
                }
            }
        }
    }
}

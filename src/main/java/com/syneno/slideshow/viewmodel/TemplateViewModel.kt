/*
 * Loads template categories and a category's templates through TemplateUtils, attaching to each
 * template the song whose name matches its musicName.
 */
package com.syneno.slideshow.viewmodel

import androidx.lifecycle.ViewModel
import com.syneno.slideshow.java.PhotorTool
import com.syneno.slideshow.models.music.Music
import com.syneno.slideshow.models.template.CategoryTemplate
import com.syneno.slideshow.models.template.TemplateNewModel
import com.syneno.slideshow.utils.TemplateUtils

class TemplateViewModel : ViewModel() {
    private val templateUtils = TemplateUtils()

    fun getCategoryTemplate(result: (List<CategoryTemplate>) -> Unit) = templateUtils.getCategoryTemplate(result)

    /** The templates of a category, each with its song resolved by name from the server's songs (the last match wins). */
    fun getTemplate(category: CategoryTemplate, listMusic: List<Music>?, result: (List<TemplateNewModel>) -> Unit) {
        templateUtils.getTemplate(category) { list ->
            list.forEach { model ->
                listMusic?.forEach {
                    // Names are compared after PhotorTool.replaceAllSpace. Each match overwrites
                    // the earlier one, so the last match wins. A template with no match, or a null
                    // song list, keeps the music it already had.
                    if (PhotorTool.replaceAllSpace(model.musicName) == PhotorTool.replaceAllSpace(it.name)) model.music = it
                }
            }
            // Also stores the templates on the category object itself, which the caller shares.
            category.models = list.toMutableList()
            result(list)
        }
    }
}

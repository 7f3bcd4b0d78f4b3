/*
 * A template category: its id, name and templates; id and name default empty, models null.
 */
package com.syneno.slideshow.models.template

data class CategoryTemplate(
    var cateId: String = "",
    var name: String = "",
    var models: MutableList<TemplateNewModel>? = null
)

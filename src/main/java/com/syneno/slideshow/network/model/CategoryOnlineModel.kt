/*
 * Holds one category record; each field is nullable and defaults to zero, an empty string or null,
 * so callers may pass any subset.
 */
package com.syneno.slideshow.network.model

data class CategoryOnlineModel(
    val id: Int? = 0,
    val module_id: Int? = 0,
    val priority: Int? = 0,
    val name: String? = "",
    val icon: String? = "",
    val status: Int? = 0,
    val is_pro: Int? = 0,
    val is_new: Int? = 0,
    var custom_fields: ArrayList<FieldObj>?= null,
)

/*
 * Describes one custom field in a category's custom_fields list; every property is required and
 * non-null.
 */
package com.syneno.slideshow.network.model

data class FieldObj(
    val id: Int,
    val custom_field_id:Int,
    val custom_field_value:String,
    val name: String,
    val is_active: Int,
    val type: Int
)

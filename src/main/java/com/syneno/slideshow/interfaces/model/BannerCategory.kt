package com.syneno.slideshow.interfaces.model

import com.syneno.slideshow.network.model.FieldObj

/** A home banner; bundled ones carry a raw resource in category_id and no icon. */
data class BannerCategory(
    val id: Int,
    val category_id: Int?,
    val priority: Int?,
    val name: String?,
    val icon: String?,
    val thumbnail: String?,
    val status: Int?,
    val is_pro: Int?,
    val description: String?,
    val custom_fields: ArrayList<FieldObj>?
)

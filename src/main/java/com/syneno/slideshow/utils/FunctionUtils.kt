package com.syneno.slideshow.utils

import com.syneno.slideshow.network.model.FieldObj

object FunctionUtils {
    /** The value of the custom field with this name, or "". */
    fun getValueFromCustomField(name: String, fields: ArrayList<FieldObj>?): String {
        return fields?.firstOrNull { it.name == name }?.custom_field_value ?: ""
    }
}

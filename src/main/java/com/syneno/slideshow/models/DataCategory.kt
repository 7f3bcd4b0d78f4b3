package com.syneno.slideshow.models

/** A content category from the server (filters, music, themes, transitions). */
data class DataCategory(val id: String, val moduleId: String, val name: String?, val image: String?)

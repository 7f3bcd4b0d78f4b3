/*
 * Combines the category payload with its paging metadata; both parts are required and non-null.
 */
package com.syneno.slideshow.network.model

data class Respone(
    val data:ResponseDataCateBackground,
    val meta:MetaObj
)

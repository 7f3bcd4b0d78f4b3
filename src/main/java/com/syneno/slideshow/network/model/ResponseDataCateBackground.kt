/*
 * Holds the category list, so reaching it from a Respone takes data twice, as in
 * response.data.data.
 */
package com.syneno.slideshow.network.model

data class ResponseDataCateBackground(
    val data:ArrayList<CategoryOnlineModel>
)

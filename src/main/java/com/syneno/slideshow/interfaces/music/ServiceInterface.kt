/*
 * Retrofit endpoints of the content server: categories listed by module id, and items listed by
 * their parent category id.
 */
package com.syneno.slideshow.interfaces.music

import com.syneno.slideshow.network.model.Respone
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ServiceInterface {
    @GET("categories")
    fun getCategoryNew(@Query("module_id") moduleId: String): Call<Respone>

    @GET("items")
    fun getItem(@Query("parent_id") parentId: String): Call<Respone>
}

/*
 * A Retrofit declaration of a GET request to the path banners, relative to the base URL.
 */
package com.syneno.slideshow.interfaces.banner

import retrofit2.Call
import retrofit2.http.GET

interface ApiService {
    @GET("banners")
    fun getBanners(): Call<BannerResponse>
}

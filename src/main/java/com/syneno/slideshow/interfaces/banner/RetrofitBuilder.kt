/*
 * Each read of apiService creates a new ApiService from RetrofitInstance.getRetrofitVer2().
 */
package com.syneno.slideshow.interfaces.banner

import com.syneno.slideshow.network.RetrofitInstance

object RetrofitBuilder {
    val apiService: ApiService get() = RetrofitInstance.getRetrofitVer2().create(ApiService::class.java)
}

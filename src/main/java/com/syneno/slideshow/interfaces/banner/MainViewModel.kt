/*
 * Fetches banners asynchronously and exposes the result as LiveData. Each getBanners call starts a
 * new request and returns new LiveData that begins as LOADING. It then becomes SUCCESS with the
 * body, or ERROR with null data after a non-2xx response or a network failure.
 */
package com.syneno.slideshow.interfaces.banner

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainViewModel(private val apiHelper: ApiHelper) : ViewModel() {
    fun getBanners(): LiveData<Resource<BannerResponse>> {
        val result = MutableLiveData(Resource<BannerResponse>(Status.LOADING, null))
        apiHelper.getBanners().enqueue(object : Callback<BannerResponse> {
            override fun onResponse(call: Call<BannerResponse>, response: Response<BannerResponse>) {
                // Retrofit on Android delivers these callbacks on the main thread, so value can be
                // set directly.
                result.value = if (response.isSuccessful) Resource(Status.SUCCESS, response.body())
                else Resource(Status.ERROR, null)
            }

            override fun onFailure(call: Call<BannerResponse>, t: Throwable) {
                result.value = Resource(Status.ERROR, null)
            }
        })
        return result
    }
}

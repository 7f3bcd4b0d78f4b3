package com.syneno.slideshow.network

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitInstance {
    /** The one setting for the content server: tests and the start example set this property to the stand-in. */
    const val SERVER_PROPERTY = "content.server"
    private const val DEFAULT_URL = "http://203.0.113.10/gysbo8/api/v2/public/"

    val baseUrl: String get() = System.getProperty(SERVER_PROPERTY) ?: DEFAULT_URL

    private var retrofit: Retrofit? = null
    private var retrofitUrl = ""

    @Synchronized
    fun getRetrofitVer2(): Retrofit {
        val url = baseUrl
        if (retrofit == null || retrofitUrl != url) {
            // Callbacks on the main thread, as Retrofit does on a device.
            retrofit = Retrofit.Builder().baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
            retrofitUrl = url
        }
        return retrofit!!
    }
}

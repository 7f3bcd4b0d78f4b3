/*
 * A thin wrapper that passes the banner request on to ApiService.
 */
package com.syneno.slideshow.interfaces.banner

class ApiHelper(private val apiService: ApiService) {
    fun getBanners() = apiService.getBanners()
}

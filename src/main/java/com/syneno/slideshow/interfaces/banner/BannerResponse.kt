package com.syneno.slideshow.interfaces.banner

import com.syneno.slideshow.interfaces.model.BannerCategory
import com.syneno.slideshow.network.model.MetaObj

/** The banner list in the same data.data shape as Respone. */
data class BannerResponse(val data: BannerData?, val meta: MetaObj?)

data class BannerData(val data: ArrayList<BannerCategory>?)

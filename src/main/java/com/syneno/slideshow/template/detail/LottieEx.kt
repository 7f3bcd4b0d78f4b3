package com.syneno.slideshow.template.detail

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieImageAsset

/** Reports each image asset the view asks a bitmap for while it draws (the view then shows none of them). */
fun LottieAnimationView.setImageIdCallback(callback: (LottieImageAsset) -> Unit) = setImageAssetDelegate {
    callback(it)
    null
}

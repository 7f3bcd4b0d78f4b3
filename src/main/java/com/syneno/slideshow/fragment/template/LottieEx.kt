package com.syneno.slideshow.fragment.template

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

/** The view's LottieDrawable (set as its image drawable with the composition). */
fun LottieAnimationView.getLottieDrawable() = drawable as LottieDrawable

package com.syneno.slideshow.enumm

/** Variant picked by remote config ("opt0".."opt6"). */
enum class RemoteConfigEnum {
    TYPE_0, TYPE_1, TYPE_2, TYPE_3, TYPE_4, TYPE_5, TYPE_6
}

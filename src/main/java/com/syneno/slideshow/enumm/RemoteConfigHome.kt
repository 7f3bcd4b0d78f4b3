package com.syneno.slideshow.enumm

/** Home screen variant picked by remote config. */
enum class RemoteConfigHome {
    TYPE_DEFAULT, TYPE_1, TYPE_2, TYPE_3, TYPE_4, TYPE_5
}

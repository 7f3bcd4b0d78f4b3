package com.syneno.slideshow.enumm

/** Preview aspect ratio as width:height. */
enum class VIDEO_RATIO(val width: Int, val height: Int) {
    MOT_MOT(1, 1), MUOI_SAU_CHIN(16, 9), CHIN_MUOI_SAU(9, 16), BON_BA(4, 3), BA_BON(3, 4)
}

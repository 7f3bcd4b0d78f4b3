package com.syneno.slideshow.imagetovideo

import com.syneno.slideshow.common.AppConst

object GlobalDef {
    /** The rate prompt is due (isShowRate), at most once a day (isShowtoday). */
    var isShowtoday = false
    var isShowRate = false

    /** Downloaded theme zips, and the folder they are unpacked into (one sub-folder per theme). */
    val DEFAULT_FOLDER_OUTPUT_ZIP = AppConst.FOLDER_JSON + "ThemeZip/"
    val PATH_FOLDER_EXTRACT_THEMES = AppConst.FOLDER_JSON + "Themes"
}

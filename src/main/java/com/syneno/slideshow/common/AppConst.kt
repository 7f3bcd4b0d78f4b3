package com.syneno.slideshow.common

import android.os.Environment
import com.syneno.slideshow.enumm.RemoteConfigEnum
import com.syneno.slideshow.enumm.RemoteConfigHome

/** App-wide state: premium flag, remote-config choices, pending deep link / event, work folders. */
object AppConst {
    var isPREMIUM = false

    @JvmName("isPremiumNow")
    fun isPREMIUM() = isPREMIUM

    var REMOTE_CONFIG_DIALOG_CONTENT = RemoteConfigEnum.TYPE_0
    var REMOTE_CONFIG_DIALOG_HOME = RemoteConfigEnum.TYPE_0
    var REMOTE_BANNER_IAP_SETTING = RemoteConfigEnum.TYPE_0
    var REMOTE_CONFIG_TYPE_SPLASH = RemoteConfigEnum.TYPE_0
    var REMOTE_CONFIG_TYPE_IAP = RemoteConfigEnum.TYPE_0
    var REMOTE_CONFIG_HOME = RemoteConfigHome.TYPE_DEFAULT

    /** Deep link of the launch intent, and a notification's event; "" when none. */
    var deeplink = ""
    var event = ""

    /** Entry point of the premium screen, for analytics. */
    var typeEvent = ""

    /** Back on a screen opened by a deep link goes home. Also written as popToHome: one flag. */
    var isPopToHome = false
    var popToHome: Boolean
        get() = isPopToHome
        @JvmName("setPopToHomeAlias") set(value) {
            isPopToHome = value
        }

    /** The user has rated. Also used as rate / isRate() / setRate(): one flag. */
    var isRate = false
    var rate: Boolean
        get() = isRate
        @JvmName("setRateAlias") set(value) {
            isRate = value
        }

    @JvmName("isRateNow")
    fun isRate() = isRate

    @JvmName("setRateNow")
    fun setRate(value: Boolean) {
        isRate = value
    }

    @JvmField
    var isShowIap2 = false
    fun setShowIap2(value: Boolean) {
        isShowIap2 = value
    }

    var isShowDialogDraft = false
    var popListImage = false

    var current_music_item_download: String? = null
    var current_type_download = ""
    var current_name_item_download = ""

    // Read each time: under Robolectric every test has its own external storage.
    private val ROOT get() = Environment.getExternalStorageDirectory().absolutePath + "/SlideshowMaker/"
    val FOLDER_Video get() = ROOT + "Video/"
    val FOLDER_JSON get() = ROOT + "Json/"
    val FOLDER_TEMPLATE get() = ROOT + "Template/"
    val FOLDER_TEMP_MUSIC get() = ROOT + "TempMusic/"
    val FOLDER_FILTER get() = ROOT + "Filter/"
}

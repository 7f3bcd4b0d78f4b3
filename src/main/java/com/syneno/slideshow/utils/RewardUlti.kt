package com.syneno.slideshow.utils

import android.app.Activity
import android.content.Context
import androidx.lifecycle.Lifecycle

/** Rewarded-ad stand-in: no ad network here, so every request reports that no ad was filled. */
class RewardUlti {
    interface RewardCallback {
        fun errorded(error: String)
        fun rewarded()
    }

    fun loadAdReward(context: Context?, activity: Activity?, callback: RewardCallback, lifecycle: Lifecycle) {
        callback.errorded("no ad filled")
    }
}

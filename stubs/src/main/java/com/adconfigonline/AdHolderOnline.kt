// Stands in for the ad service's AdHolderOnline: keeps the app's placements; every request reports "no ad filled".
package com.adconfigonline

import android.app.Activity
import android.view.ViewGroup
import com.adconfigonline.server.AdsChild
import com.adconfigonline.untils.Constants
import java.util.Stack

class AdHolderOnline(activity: Activity?) {
    typealias AdHolderCallback = AdHolderOffline.AdHolderCallback

    /** Registers the placements by name (read back through Constants.map). */
    fun setListAd(listAd: HashMap<String, Stack<AdsChild>>) {
        Constants.map.putAll(listAd)
    }

    fun showAdsTotalOffline(adType: String, layout: ViewGroup?, idAd: String, callback: AdHolderCallback?) {
        AdHolderOffline.reportNoFill(callback)
    }
}

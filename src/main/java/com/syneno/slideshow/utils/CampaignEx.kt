/*
 * Reads the Play install referrer and passes it to Google Analytics campaign tracking. The lookup
 * runs at most until it succeeds once, per activity preferences. initCampaign checks a stored
 * flag, then connects on the activity's backgroundExecutor. The connection callback fetches the
 * referrer details. Tracking is posted to the main looper, and the flag is set only after a
 * referrer was read and forwarded.
 */
package com.syneno.slideshow.utils

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.RemoteException
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.analytics.CampaignTrackingReceiver
import com.syneno.slideshow.activity.MainActivity

/**
 * Boolean key kept in the activity's own preferences; it becomes true only after a referrer was
 * fetched and forwarded.
 */
const val prefKey = "checkedInstallReferrer"

fun MainActivity.initCampaign() {
    checkInstallReferrer(this)
}

private fun checkInstallReferrer(activity: MainActivity) {
    // getPreferences is scoped to this activity class, so it reads the same file that the success
    // path later writes to.
    val sharedPrefs = activity.getPreferences(Context.MODE_PRIVATE)
    val checkedInstallReferrer = sharedPrefs.getBoolean(prefKey, false)

    if (checkedInstallReferrer) {
        // Do not check for the install referrer every time.
        return
    }

    // The client is built on the calling thread, but startConnection runs on the executor thread.
    val referrerClient = InstallReferrerClient.newBuilder(activity).build()

    activity.backgroundExecutor.execute {
        getInstallReferrerFromClient(activity, referrerClient)
    }
}

private fun getInstallReferrerFromClient(
    activity: MainActivity,
    referrerClient: InstallReferrerClient
) {


    try {
        referrerClient.startConnection(object : InstallReferrerStateListener {

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Other response codes only end the connection, so the flag stays unset and the
                // check repeats on a later launch.
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // Connection established.
                        var response: ReferrerDetails? = null
                        try {
                            // Reading installReferrer can throw RemoteException; that path closes
                            // the connection and leaves the flag unset, so a later launch tries
                            // again.
                            response = referrerClient.installReferrer
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                            referrerClient.endConnection()
                            return
                        }

                        // Returning here leaves the flag unset, so the lookup repeats on the next
                        // launch.
                        if (response == null) return

                        val referrerUrl = response!!.installReferrer
                        Log.d("AppDebug", " Url $referrerUrl")
                        // Forwarding happens before the flag is written, so the flag records that
                        // tracking was handed the referrer.
                        trackInstallReferrer(activity, referrerUrl)

                        val sharedPrefs = activity.getPreferences(Context.MODE_PRIVATE)
                        // apply() writes to disk asynchronously, but the in-memory value is
                        // visible to the next getBoolean at once.
                        sharedPrefs.edit().putBoolean(prefKey, true).apply()

                        // End the connection after receiving the response.
                        referrerClient.endConnection()
                    }
                    else -> referrerClient.endConnection()
                }
            }

            // A disconnect is ignored: nothing reconnects, and the flag keeps whatever value it
            // already had.
            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    } catch (e: Exception) {
    }
}

private fun trackInstallReferrer(
    activity: MainActivity,
    referrerUrl: String
) {
    // Posting to the main looper runs onReceive on the main thread rather than on the executor
    // thread that delivered the referrer.
    Handler(activity.mainLooper).post {
        val receiver = CampaignTrackingReceiver()
        // This builds the action and "referrer" extra that a Play install broadcast carries, and
        // hands them straight to the receiver's onReceive without sending a broadcast.
        val intent = Intent("com.android.vending.INSTALL_REFERRER")
        intent.putExtra("referrer", referrerUrl)
        receiver.onReceive(activity.applicationContext, intent)
    }
}

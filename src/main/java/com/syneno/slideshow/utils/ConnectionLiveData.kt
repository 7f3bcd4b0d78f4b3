/*
 * Exposes network connectivity as a LiveData Boolean. It starts each active period at false, and a
 * ConnectivityManager callback posts true on onAvailable and false on onLost. The callback is
 * registered when the first observer becomes active and unregistered when the last one leaves.
 */
package com.syneno.slideshow.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData
import javax.inject.Inject

class ConnectionLiveData @Inject constructor(
    val context: Context
) : LiveData<Boolean>() {
    private var connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * A new callback object is assigned on every onActive, and onInactive unregisters whichever
     * one was assigned last.
     */
    private lateinit var connectivityManagerCallback: ConnectivityManager.NetworkCallback


    override fun onActive() {
        super.onActive()
        // postValue keeps only the latest pending value. If onAvailable posts true before this
        // false is dispatched, observers see just true.
        postValue(false)
        connectivityManagerCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                postValue(true)
            }

            override fun onLost(network: Network) {
                postValue(false)
            }
        }

        try {
            connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
        } catch (ex: java.lang.Exception) {
        }
        // From API 24 only the system default network is followed. Older versions get events for
        // every network with internet capability, so the value tracks the latest event, not how
        // many networks are up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            connectivityManager.registerDefaultNetworkCallback(connectivityManagerCallback)
        else connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(), connectivityManagerCallback
        )


    }


    @SuppressLint("MissingPermission")
    override fun onInactive() {
        super.onInactive()

        // Any exception from unregistering, such as for a callback that was never registered, is
        // swallowed, so onInactive never throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
            } catch (ex: Exception) {
            }
        }
    }

}

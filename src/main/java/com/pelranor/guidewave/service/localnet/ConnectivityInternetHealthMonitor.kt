/*
 * Registers one network callback for networks with internet and validated capabilities. It calls
 * onValidated when such a network appears or reports validation again, and onLost when it goes
 * away. start always unregisters the previous callback first, so at most one is held; stop
 * unregisters it and clears the field.
 */
package com.pelranor.guidewave.service.localnet

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import androidx.core.content.ContextCompat

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Reports when a network with validated internet becomes available and when it is lost.
 */
@Singleton
class ConnectivityInternetHealthMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
) : InternetHealthMonitor {
    private var callback: ConnectivityManager.NetworkCallback? = null

    override fun start(onValidated: () -> Unit, onLost: () -> Unit) {
        stop()
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onValidated()

            override fun onLost(network: Network) = onLost()

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // This can fire repeatedly for the same network, so onValidated may run more than
                // once per connection.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) onValidated()
            }
        }
        callback = cb
        // Any exception from registration is caught and ignored; the callback stays set, so a
        // later stop still tries to unregister it inside the same guard.
        runCatching {
            ContextCompat.getSystemService(context, ConnectivityManager::class.java)
                ?.registerNetworkCallback(request, cb)
        }
    }

    override fun stop() {
        callback?.let { cb ->
            runCatching {
                ContextCompat.getSystemService(context, ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(cb)
            }
        }
        callback = null
    }
}

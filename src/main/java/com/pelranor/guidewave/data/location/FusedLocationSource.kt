/*
 * Turns Play services fused location updates into a cold Flow of GuideLocation values. Each
 * collection checks the fine-location permission, builds a balanced-power request from the given
 * interval, registers a callback on the main looper that maps the newest fix to a GuideLocation,
 * and unregisters it when the collector cancels. One lazily created client is shared by all
 * collections.
 */
package com.pelranor.guidewave.data.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * [LocationSource] backed by Google Play services
 * [FusedLocationProviderClient]. Requires `ACCESS_FINE_LOCATION`; if it is not
 * yet granted the flow completes without emitting.
 */
@Singleton
class FusedLocationSource @Inject constructor(
    @ApplicationContext private val context: Context,
) : LocationSource {

    private val client: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    @SuppressLint("MissingPermission")
    override fun fixes(intervalMs: Long): Flow<GuideLocation> = callbackFlow {
        // Closing without a cause completes the flow normally, so a collector without permission
        // gets no values and no error.
        if (!hasPermission()) {
            close()
            return@callbackFlow
        }

        // For intervalMs = 10000, updates may arrive as often as every 5000 ms and may be batched
        // for up to 20000 ms.
        val request = LocationRequest.Builder(intervalMs)
            .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
            .setMinUpdateIntervalMillis(intervalMs / 2)
            .setMaxUpdateDelayMillis(intervalMs * 2)
            .build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the newest fix of a batch is sent; a result without one is skipped.
                val fix = result.lastLocation ?: return
                // The trySend result is not checked, so a fix that cannot be buffered is dropped
                // rather than blocking the main-looper callback.
                trySend(
                    GuideLocation(
                        lat = fix.latitude,
                        lng = fix.longitude,
                        accuracyM = if (fix.hasAccuracy()) fix.accuracy else null,
                    ),
                )
            }
        }

        client.requestLocationUpdates(request, callback, context.mainLooper)

        // Suspends until cancellation so the callback stays registered; callbackFlow fails if the
        // block returns without awaitClose or close.
        awaitClose { client.removeLocationUpdates(callback) }
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}

/*
 * Starts location tracking for the first ongoing delivery when both a delivery and a courier id
 * exist, first asking for fine and coarse location permission if it is missing. In every other
 * case it stops the service.
 */
package com.zalvilix.basilissa.ui.screens

import android.Manifest
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.zalvilix.basilissa.data.repository.DeliveryRecord
import com.zalvilix.basilissa.service.LocationService

/**
 * Starts or stops the location service based on whether there are
 * ongoing deliveries.
 */
fun updateLocationService(
    context: Context,
    locationPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    ongoingDeliveries: MutableState<List<DeliveryRecord>>,
    deliveryBoyId: MutableState<String>
) {
    // Only the first element is used; with two ongoing deliveries, tracking follows list[0].id.
    val ongoing = ongoingDeliveries.value.firstOrNull()
    if (ongoing != null && deliveryBoyId.value.isNotEmpty()) {
        if (LocationService.hasLocationPermission(context)) {
            LocationService.start(context, deliveryBoyId.value, ongoing.id)
        } else {
            // Launching only requests permission, so starting the service after a grant depends on
            // whatever handles the launcher's result.
            locationPermLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    } else {
        // Reached when there is no ongoing delivery or the id is empty; stop is called even if the
        // service was never started.
        LocationService.stop(context)
    }
}

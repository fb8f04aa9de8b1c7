package com.example.distroflow.ui.manager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.MarkerState

/**
 * Move the camera to focus on a specific marker
 */
suspend fun moveCameraToMarker(
    cameraPositionState: CameraPositionState,
    markerState: MarkerState
) {
    // The position is read once, so the camera won't follow later marker moves.
    val update = CameraUpdateFactory.newLatLngZoom(
        markerState.position,
        15f // Zoom level
    )
    // Suspends until the animation ends.
    cameraPositionState.animate(update)
}

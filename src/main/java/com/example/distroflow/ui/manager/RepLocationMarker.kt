/*
 * Draws one map marker at the position held in markerState, titled with the rep's user name.
 */
package com.example.distroflow.ui.manager

import androidx.compose.runtime.Composable
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState

@Composable
fun RepLocationMarker(
    markerState: MarkerState,
    repLocation: RepLiveLocation,
) {
    // Position comes only from markerState, so moving the marker means updating that state, not
    // repLocation.
    Marker(
        state = markerState,
        title = repLocation.user.name
    )
}

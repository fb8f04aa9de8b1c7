package com.example.distroflow.ui.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.distroflow.domain.model.LatLngSample
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Body of the live location dialog: the rep's name with a close button, then a map of the last known
 * position, or a notice when no position is available.
 */
private class LiveLocationMapContent(
    private val sample: LatLngSample?,
    private val onDismiss: () -> Unit,
    private val location: RepLiveLocation,
    private val format: SimpleDateFormat,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(location.user.name, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold))
                    if (sample != null) {
                        Text(
                            text = "Last seen ${format.format(sample.timestamp)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        Text(
                            text = "Location unavailable",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = "Close")
                }
            }

            // Same null check as the header, so "Last seen" always comes with a map and "Location
            // unavailable" with the notice.
            if (sample != null) {
                // The position passed here is only the initial value: the remembered state keeps
                // the first sample's coordinates across recompositions.
                val markerState = rememberMarkerState(position = LatLng(sample.lat, sample.lng))
                val cameraPositionState = rememberCameraPositionState {
                    // Zoom 15 here matches the animation target below, so the first frame is
                    // already centred on the marker.
                    position = CameraPosition.fromLatLngZoom(markerState.position, 15f)
                }

                // Restarts only when the marker position changes. On the first run the camera
                // already sits at this point, so the 600 ms animation starts with no visible move.
                LaunchedEffect(markerState.position) {
                    cameraPositionState.animate(
                        update = CameraUpdateFactory.newCameraPosition(
                            CameraPosition.fromLatLngZoom(markerState.position, 15f),
                        ),
                        durationMs = 600,
                    )
                }

                GoogleMap(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(300.dp)
                        .clip(RoundedCornerShape(20.dp)),
                    cameraPositionState = cameraPositionState,
                    properties = MapProperties(isMyLocationEnabled = false),
                    uiSettings = MapUiSettings(zoomControlsEnabled = true),
                ) {
                    Marker(
                        state = markerState,
                        title = location.user.name,
                    )
                }

                // Five decimals, formatted with the device locale, so the separator may be a
                // comma, e.g. "Lat 52,52000".
                Text(
                    text = String.format(Locale.getDefault(), "Lat %.5f, Lng %.5f", sample.lat, sample.lng),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Text(
                    text = "No live location is available yet. Ask the rep to enable location sharing on their device.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

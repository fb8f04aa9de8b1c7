/*
 * Manager view of each rep's last known position from ManagerLiveViewModel, shown either as a list
 * or as one map with every located rep. Tapping a list row opens a dialog with a single-rep map.
 * The view model owns the data, the selection and the refresh; the composables only read uiState
 * and call back into it, and only the List/Map tab is local state.
 */
package com.example.distroflow.ui.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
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
    /**
     * Lays out a header row and then either the map section or the notice, using the same sample
     * null check for both.
     */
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
                // Weight 1f lets the name column take all the space left of the close button, so a
                // long name cannot push the button out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The name comes from the RepLiveLocation, so it shows even when there is no
                    // sample.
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
                // The close button calls the same onDismiss the caller passes, which is also the
                // dialog's outside-tap handler.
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
                // Built from markerState.position rather than sample directly, so the camera and
                // the marker start at the same point.
                val cameraPositionState = rememberCameraPositionState {
                    // Zoom 15 here matches the animation target below, so the first frame is
                    // already centred on the marker.
                    position = CameraPosition.fromLatLngZoom(markerState.position, 15f)
                }

                // Restarts only when the marker position changes. On the first run the camera
                // already sits at this point, so the 600 ms animation starts with no visible move.
                LaunchedEffect(markerState.position) {
                    // animate suspends until the move ends, and the effect cancels it if the
                    // dialog leaves composition mid-move.
                    cameraPositionState.animate(
                        update = CameraUpdateFactory.newCameraPosition(
                            CameraPosition.fromLatLngZoom(markerState.position, 15f),
                        ),
                        durationMs = 600,
                    )
                }

                // A fixed 300 dp height gives the map a bounded size inside the Column.
                // isMyLocationEnabled is false, so the viewer's own device position is not drawn.
                GoogleMap(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(300.dp)
                        .clip(RoundedCornerShape(20.dp)),
                    cameraPositionState = cameraPositionState,
                    properties = MapProperties(isMyLocationEnabled = false),
                    uiSettings = MapUiSettings(zoomControlsEnabled = true),
                ) {
                    // Shares markerState with the camera code, so the pin and the camera always
                    // read the same position.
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
                // Shown instead of the map whenever sample is null.
                Text(
                    text = "No live location is available yet. Ask the rep to enable location sharing on their device.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
fun ManagerLiveLocationScreen(viewModel: ManagerLiveViewModel = viewModel()) {
    // uiState is collected as Compose state, so every emission recomposes the list, the map and
    // the dialog.
    val state by viewModel.uiState.collectAsState()
    // rememberSaveable keeps the chosen tab across rotation; the list is the default.
    var showMap by rememberSaveable { mutableStateOf(false) }
    // One formatter for the screen, shared by the list rows and the dialog. It gives day, short
    // month name and 24-hour time in the device locale.
    val format = remember { SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row {
            Text("Live locations", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // The button is not disabled while loading, so repeated taps all reach refresh.
            TextButton(onClick = viewModel::refresh) { Text("Refresh") }
        }
        // Index 0 is the list and 1 is the map, derived from showMap.
        TabRow(selectedTabIndex = if (showMap) 1 else 0) {
            Tab(selected = !showMap, onClick = { showMap = false }, text = { Text("List") })
            Tab(selected = showMap, onClick = { showMap = true }, text = { Text("Map") })
        }
        // The loading and error lines sit above the content instead of replacing it, so any rows
        // already in state stay visible next to them.
        if (state.isLoading) Text("Loading…")
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (showMap) {
            // Only reps with a location reach the map, which RepsMap's !! depends on.
            RepsMap(state.repLocations.filter { it.location != null })
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by user id, so ids in repLocations must be unique; LazyColumn
                // throws on a duplicate key.
                items(state.repLocations, key = { it.user.id }) { item ->
                    Card(Modifier.fillMaxWidth().clickable { viewModel.onRepSelected(item) }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(item.user.name, style = MaterialTheme.typography.titleMedium)
                            // Rows without a location can still be tapped and open the dialog,
                            // which then shows its unavailable notice.
                            val sample = item.location
                            if (sample != null) {
                                Text("Last seen ${format.format(sample.timestamp)}")
                                Text(String.format(Locale.getDefault(), "Lat %.5f, Lng %.5f", sample.lat, sample.lng))
                            } else {
                                // A per-rep error message takes precedence over the generic text.
                                Text(item.error ?: "No recent location data", color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog exists only while selectedLocation is non-null; dismissing it calls the same
    // function as the close button inside.
    state.selectedLocation?.let { selected ->
        Dialog(onDismissRequest = viewModel::dismissSelectedLocation) {
            Surface(shape = RoundedCornerShape(24.dp)) {
                // A new content object is built and invoked on every recomposition. The selected
                // entry's own location is passed as sample, so the header and the map agree.
                LiveLocationMapContent(selected.location, viewModel::dismissSelectedLocation, selected, format)()
            }
        }
    }
}

/** All reps with a position on one map; tapping a name below moves the camera to that rep. */
@Composable
private fun RepsMap(reps: List<RepLiveLocation>) {
    // Starts at the first rep's id, or null for an empty list. remember without keys keeps the
    // chosen id when the list changes, even after that rep has dropped out.
    var focusedId by remember { mutableStateOf(reps.firstOrNull()?.user?.id) }
    // Callers must pass only reps with a location, since !! throws otherwise. Marker state is
    // remembered per user id.
    val markers = reps.associate { rep ->
        rep.user.id to rememberMarkerState(key = rep.user.id, position = LatLng(rep.location!!.lat, rep.location.lng))
    }
    // Fully qualified so that this package's rememberCameraPositionState is called instead of the
    // imported maps-compose one, with the rep id list passed as key.
    val cameraPositionState = com.example.distroflow.ui.manager.rememberCameraPositionState(key = reps.map { it.user.id }) {
        // The camera starts on the first marker at zoom 12; with no markers the initializer leaves
        // position unset.
        markers.values.firstOrNull()?.let { position = CameraPosition.fromLatLngZoom(it.position, 12f) }
    }
    // Runs on first composition and whenever focusedId changes. An id with no marker, whether null
    // or a rep no longer listed, moves nothing.
    LaunchedEffect(focusedId) {
        markers[focusedId]?.let { moveCameraToMarker(cameraPositionState, it) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GoogleMap(modifier = Modifier.fillMaxWidth().height(320.dp), cameraPositionState = cameraPositionState) {
            // getValue cannot miss here because markers was built from this same list.
            reps.forEach { rep -> RepLocationMarker(markerState = markers.getValue(rep.user.id), repLocation = rep) }
        }
        // When the list is empty, the map still renders, with no markers, above this line.
        if (reps.isEmpty()) Text("No rep has shared a location yet")
        // Each button sets focusedId, which restarts the effect above. Tapping the rep that is
        // already focused does nothing, because the key does not change.
        reps.forEach { rep -> TextButton(onClick = { focusedId = rep.user.id }) { Text(rep.user.name) } }
    }
}

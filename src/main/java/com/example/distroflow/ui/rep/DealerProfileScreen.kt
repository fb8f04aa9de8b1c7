/*
 * Shows one dealer's details, its orders and a visit workflow, all driven by a
 * DealerDetailsViewModel tied to the dealer id. On first composition the screen asks for location
 * permission, and any grant starts location updates in the ViewModel, whose latest fix is then
 * displayed. While the state has no active visit it offers to start one. Once a visit is active,
 * the screen keeps notes, an outcome and picked photos in local Compose state until End visit
 * hands them to the ViewModel and resets them. Each photo is read whole into memory and
 * Base64-encoded when picked, so only the encoded strings reach the ViewModel.
 */
package com.example.distroflow.ui.rep

import android.Manifest
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.distroflow.domain.model.VisitOutcome
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Private, so it is visible only within this file; tempFile may be null.
 */
private data class VisitPhotoAttachment(
    val uri: Uri,
    val base64: String,
    val tempFile: File?
)

@Composable
fun DealerProfileScreen(
    dealerId: String,
    onCreateOrder: () -> Unit,
    onCheckIn: () -> Unit,
    onBack: () -> Unit
) {
    /**
     * The key gives each dealer its own ViewModel in the owner's store. Without it, viewModel()
     * would return the instance cached under the class name, which would show the first dealer
     * opened.
     */
    val viewModel: DealerDetailsViewModel = viewModel(key = "dealer-$dealerId", factory = DealerDetailsViewModel.factory(dealerId))
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    /**
     * These three values live only in remember, not in the ViewModel, so a configuration change or
     * leaving the screen discards unsent notes, outcome and photos.
     */
    var notes by remember { mutableStateOf("") }
    var outcome by remember { mutableStateOf(VisitOutcome.COMPLETED) }
    var photos by remember { mutableStateOf(listOf<VisitPhotoAttachment>()) }
    /**
     * any() means a coarse-only grant is enough to start updates. If both permissions are denied,
     * the location line stays on "Waiting for location…".
     */
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) viewModel.startLocationUpdates()
    }
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { context.contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() } }
        if (uri != null && bytes != null) {
            // NO_WRAP gives a single-line string. Concatenating builds a new list, so the state
            // change is seen and the button count updates. tempFile is always null here.
            photos = photos + VisitPhotoAttachment(uri, Base64.encodeToString(bytes, Base64.NO_WRAP), null)
        }
    }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the request runs once each time the screen enters composition.
        permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) { Text("Back") }
        if (state.isLoading) Text("Loading dealer…")
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.visitMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // Returns from the Column content early. While dealer is null, only the back button,
        // loading, error and message lines render.
        val dealer = state.dealer ?: return@Column
        Text(dealer.name, style = MaterialTheme.typography.headlineSmall)
        Text("${dealer.code} · ${dealer.address}")
        dealer.ownerName?.let { Text("Owner: $it") }
        dealer.phone?.let { Text("Phone: $it") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onCreateOrder) { Text("Create order") }
            OutlinedButton(onClick = onCheckIn) { Text("Check in") }
        }
        // Locale.US keeps the decimal point a dot on any device; for example, 23.9 is shown as
        // 23.90000.
        Text(state.currentLocation?.let { "Location: %.5f, %.5f".format(Locale.US, it.lat, it.lng) } ?: "Waiting for location…")
        val active = state.activeVisit
        if (active == null) {
            // Disabled while a visit operation runs, so repeated taps cannot start a second call.
            Button(onClick = { viewModel.startVisit(null) }, enabled = !state.isVisitOperationInProgress) { Text("Start visit") }
        } else {
            Text("Visit in progress since ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(active.startedAt)}")
            OutlinedTextField(value = notes, onValueChange = { notes = it }, label = { Text("Visit notes") }, modifier = Modifier.fillMaxWidth())
            Row {
                // Only these three outcomes are offered, labelled by the lowercased enum name, for
                // example "completed".
                listOf(VisitOutcome.COMPLETED, VisitOutcome.CANCELLED, VisitOutcome.RESCHEDULED).forEach { option ->
                    FilterChip(selected = outcome == option, onClick = { outcome = option }, label = { Text(option.name.lowercase()) })
                }
            }
            OutlinedButton(onClick = { pickPhoto.launch("image/*") }) { Text("Add photo (${photos.size})") }
            // Blank notes are sent as null. Notes and photos are reset as soon as endVisit has
            // been called, while the chosen outcome is kept.
            Button(
                onClick = {
                    viewModel.endVisit(notes.takeIf { it.isNotBlank() }, outcome, photos.map { it.base64 })
                    notes = ""
                    photos = emptyList()
                },
                enabled = !state.isVisitOperationInProgress
            ) { Text("End visit") }
        }
        Text("Orders", style = MaterialTheme.typography.titleMedium)
        if (state.orders.isEmpty()) Text("No orders for this dealer")
        state.orders.forEach { order -> Text("${order.code} · ${order.status.name} · ${formatCurrency(order.grandTotal)}") }
    }
}

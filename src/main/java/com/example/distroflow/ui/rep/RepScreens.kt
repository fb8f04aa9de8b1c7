/*
 * Compose screens for a sales rep: a home summary, attendance check-in and check-out, today's
 * dealer route, paged visit history and return requests. Each screen collects one UI-state
 * StateFlow from its own ViewModel. It sends user actions back as ViewModel calls and leaves
 * navigation to the lambdas it is given. Only the home and check-in screens act on first
 * composition: home reloads on later showings, and check-in asks for location permission and then
 * starts location updates. Timestamps are formatted through the shared timeFormat getter.
 */
package com.example.distroflow.ui.rep

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.distroflow.domain.model.Dealer
import com.example.distroflow.domain.model.Order
import com.example.distroflow.domain.model.Role
import com.example.distroflow.domain.model.Visit
import com.example.distroflow.ui.kpi.KpiCards
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A getter, so every use builds a fresh SimpleDateFormat in the current default locale. No
 * formatter instance is shared between calls. The pattern shows the day, the short month name and
 * 24-hour time.
 */
private val timeFormat get() = SimpleDateFormat("dd MMM HH:mm", Locale.getDefault())

@Composable
fun RepHomeScreen(
    onStartRoute: () -> Unit,
    onOpenCatalog: () -> Unit,
    onOpenReturns: () -> Unit,
    viewModel: RepHomeViewModel = viewModel()
) {
    val state by viewModel.uiState.collectAsState()
    // The ViewModel loads once when created and outlives this screen, so each later showing reloads.
    var shownBefore by rememberSaveable { mutableStateOf(false) }
    // The flag is saveable, so after a configuration change the effect runs again with shownBefore
    // already true. A rotation therefore also triggers a refresh.
    LaunchedEffect(Unit) { if (shownBefore) viewModel.refresh() else shownBefore = true }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Falls back to "Rep" until the current user is known.
        Text("Hello, ${state.currentUser?.name ?: "Rep"}", style = MaterialTheme.typography.headlineSmall)
        // A null todayCheckIn means no check-in has been recorded today.
        Text(state.todayCheckIn?.let { "Checked in at ${timeFormat.format(it.timestamp)}" } ?: "Not checked in today")
        Text("Dealers today: ${state.assignedDealersCount}")
        Text("Orders placed today: ${state.ordersPlacedCount}")
        Text("Visits today: ${state.visitsTodayCount}")
        KpiCards(Role.SALES_REP)
        Button(onClick = onStartRoute, modifier = Modifier.fillMaxWidth()) { Text("Check in") }
        OutlinedButton(onClick = onOpenCatalog, modifier = Modifier.fillMaxWidth()) { Text("Product catalog") }
        OutlinedButton(onClick = onOpenReturns, modifier = Modifier.fillMaxWidth()) { Text("Returns") }
    }
}

@Composable
fun RepCheckInScreen(viewModel: RepCheckInViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // As on the dealer profile, a grant of either fine or coarse location starts updates; a full
    // denial leaves the position line waiting.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) viewModel.startLocationUpdates()
    }
    LaunchedEffect(Unit) {
        permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Attendance", style = MaterialTheme.typography.headlineSmall)
        Text(if (state.isCheckedIn) "Checked in" else "Not checked in")
        Text(state.location?.let { "Current position: %.5f, %.5f".format(Locale.US, it.lat, it.lng) } ?: "Waiting for location…")
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Both actions take the Context and are disabled together while isLoading, so check-in and
        // check-out never run at the same time from this screen.
        Button(onClick = { viewModel.checkIn(context) }, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) { Text("Check in") }
        OutlinedButton(onClick = { viewModel.checkOut(context) }, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) { Text("Check out") }
    }
}

@Composable
fun RepDealerRouteScreen(onDealerClick: (Dealer) -> Unit, viewModel: RepDealerRouteViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row {
            // weight(1f) lets the title take the free width, which pushes Refresh to the row's
            // end.
            Text("Today's route", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = viewModel::refresh) { Text("Refresh") }
        }
        if (state.isLoading) Text("Loading route…")
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // usingFallback marks that the stops are the rep's dealers rather than an assigned route.
        if (state.usingFallback) Text("No route assigned today: showing your dealers")
        state.activeVisit?.let { Text("Active visit: ${it.dealerName ?: it.dealerId}") }
        // Checked only after loading ends, so the empty message does not appear during the first
        // load.
        if (!state.isLoading && state.stops.isEmpty()) Text("No stops today")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys tie each item to its stop id across refreshes. LazyColumn throws if two stops
            // share an id.
            items(state.stops, key = { it.id }) { stop ->
                Card(Modifier.fillMaxWidth().clickable { onDealerClick(stop.dealer) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(stop.dealer.name, style = MaterialTheme.typography.titleMedium)
                        Text(stop.dealer.address)
                    }
                }
            }
        }
    }
}

@Composable
fun RepVisitsScreen(viewModel: VisitsViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row {
            Text("Visit history", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            TextButton(onClick = viewModel::refresh) { Text("Refresh") }
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.isLoading) Text("Loading visits…")
        // The empty message is shown only once loading has finished.
        if (!state.isLoading && state.visits.isEmpty()) Text("No visits yet")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(state.visits, key = { it.id }) { visit -> VisitRow(visit) }
            // The Load more button appears only when at least one visit is shown and more pages
            // exist. It is disabled while a page is appending, so only one page load runs at a
            // time.
            if (!state.isLastPage && state.visits.isNotEmpty()) item {
                TextButton(onClick = viewModel::loadNextPage, enabled = !state.isAppending) {
                    Text(if (state.isAppending) "Loading…" else "Load more")
                }
            }
        }
    }
}

@Composable
private fun VisitRow(visit: Visit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // Without a dealer name, the row falls back to the dealer id.
            Text(visit.dealerName ?: "Dealer ${visit.dealerId}", style = MaterialTheme.typography.titleMedium)
            Text("${timeFormat.format(visit.startedAt)} · ${visit.outcome.name}")
            visit.notes?.let { Text(it) }
        }
    }
}

@Composable
fun RepReturnsScreen(viewModel: ReturnsViewModel = viewModel()) {
    val state by viewModel.uiState.collectAsState()
    // Holds the whole Order, but the check mark compares ids, so the tick survives a reload that
    // brings new instances.
    var selected by remember { mutableStateOf<Order?>(null) }
    var reason by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Returns", style = MaterialTheme.typography.headlineSmall)
        // After a successful submit, only the confirmation is shown; the list and form do not
        // return while submitted stays true.
        if (state.submitted) {
            Text("Return request submitted")
            return@Column
        }
        if (state.isLoading) Text("Loading orders…")
        // weight(1f) gives the list the leftover height, keeping the reason field and button
        // visible below it.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(state.orders, key = { it.id }) { order ->
                Card(Modifier.fillMaxWidth().clickable { selected = order }) {
                    Column(Modifier.padding(12.dp)) {
                        Text((if (selected?.id == order.id) "✓ " else "") + order.code, style = MaterialTheme.typography.titleMedium)
                        Text("${order.status.name} · ${formatCurrency(order.grandTotal)}")
                    }
                }
            }
        }
        OutlinedTextField(value = reason, onValueChange = { reason = it }, label = { Text("Reason") }, modifier = Modifier.fillMaxWidth())
        // The reason is trimmed before sending. The button is enabled only when the reason is not
        // blank, so the trimmed text is never empty.
        Button(
            onClick = { selected?.let { viewModel.createReturn(it, reason.trim()) } },
            enabled = selected != null && reason.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Submit return") }
    }
}

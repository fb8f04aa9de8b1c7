/*
 * Shows a two-column grid of key figures from KpiViewModel, with the metric set chosen by role,
 * and for non-rep roles a leaderboard below it. Loading starts from composition, and the cards
 * render only once a summary exists. Values arrive as ready-formatted text, with units such as min
 * or % added here.
 */
package com.example.distroflow.ui.kpi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.distroflow.domain.model.Role

/**
 * Private to this file; value is already-formatted display text.
 */
private data class Metric(val title: String, val value: String, val icon: ImageVector)

/** KPI cards for the signed-in role: the rep's own figures, or team totals and the leaderboard. */
@Composable
fun KpiCards(role: Role, viewModel: KpiViewModel = viewModel()) {
    /**
     * Keyed on role, so the load runs again only when the role changes, not on every
     * recomposition.
     */
    LaunchedEffect(role) { viewModel.loadKpis(role) }
    val state by viewModel.uiState.collectAsState()
    val summary = state.kpiSummary
    /**
     * With no summary only one line renders: the loading text while isLoading is true, otherwise
     * the unavailable text.
     */
    if (summary == null) {
        Text(if (state.isLoading) "Loading KPIs…" else "KPIs unavailable")
        return
    }
    /**
     * The six rep metrics fill three rows of two, and the two team metrics fill one row.
     */
    val metrics = if (role == Role.SALES_REP) listOf(
        Metric("Orders today", "${summary.todayOrders}", Icons.Default.ShoppingCart),
        Metric("Orders this week", "${summary.repTargetWeek}", Icons.Default.DateRange),
        Metric("Visits", "${summary.visitCount}", Icons.Default.Place),
        Metric("Avg visit", "${summary.avgVisitDuration} min", Icons.Default.Timer),
        Metric("Return rate", "${summary.returnRate}%", Icons.Default.Refresh),
        Metric("On-time check-in", "${summary.checkInOnTimeRate}%", Icons.Default.CheckCircle),
    ) else listOf(
        Metric("Team orders", "${summary.teamTotals.totalOrders}", Icons.Default.ShoppingCart),
        Metric("Team visits", "${summary.teamTotals.totalVisits}", Icons.Default.Place),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(2) pairs metrics into rows. With an odd count, the last row would hold a single
        // card that, weighted 1f on its own, spans the full width.
        metrics.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every card has weight 1f, so the two cards in a row always share its width
                // equally.
                row.forEach { metric ->
                    Card(Modifier.weight(1f)) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(metric.icon, contentDescription = null)
                            Column(Modifier.padding(start = 8.dp)) {
                                Text(metric.value, style = MaterialTheme.typography.titleMedium)
                                Text(metric.title, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
        // Every role other than SALES_REP gets the leaderboard.
        if (role != Role.SALES_REP) {
            Text("Leaderboard", style = MaterialTheme.typography.titleMedium)
            // The heading still shows when the list is empty, followed by this notice.
            if (summary.leaderboard.isEmpty()) Text("No orders yet")
            // The rank is the list position plus one, so the order is exactly as the summary gives
            // it; the first entry shows as 1.
            summary.leaderboard.forEachIndexed { i, item -> Text("${i + 1}. ${item.repName} · ${item.value}") }
        }
    }
}

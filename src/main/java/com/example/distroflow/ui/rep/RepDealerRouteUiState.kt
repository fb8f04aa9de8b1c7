/*
 * Holds immutable state for the dealer route screen: stops, assignments, any active visit, and
 * status flags; the defaults describe a screen that is loading with nothing fetched yet.
 */
package com.example.distroflow.ui.rep

import com.example.distroflow.domain.model.RouteAssignment
import com.example.distroflow.domain.model.RouteStop
import com.example.distroflow.domain.model.Visit

data class RepDealerRouteUiState(
    val isLoading: Boolean = true,
    val stops: List<RouteStop> = emptyList(),
    val assignments: List<RouteAssignment> = emptyList(),
    val activeVisit: Visit? = null,
    val errorMessage: String? = null,
    val isSaving: Boolean = false,
    val usingFallback: Boolean = false
)

package com.example.distroflow.ui.rep

import com.example.distroflow.domain.model.CheckIn
import com.example.distroflow.domain.model.User

/**
 * Defaults show loading, with a null user and zero counts before data arrives.
 */
data class RepHomeUiState(
    val isLoading: Boolean = true,
    val user: User? = null,
    val checkInStatus: CheckIn? = null,
    val assignedRouteCount: Int = 0,
    val submittedOrdersToday: Int = 0,
    val visitsToday: Int = 0
)

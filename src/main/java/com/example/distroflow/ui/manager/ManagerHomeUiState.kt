package com.example.distroflow.ui.manager

import java.util.Date

/**
 * Starts loading, with zero counts and no lastUpdated by default.
 */
data class ManagerHomeUiState(
    val isLoading: Boolean = true,
    val managerName: String? = null,
    val totalReps: Int = 0,
    val assignedDealerCount: Int = 0,
    val unassignedDealerCount: Int = 0,
    val coveragePercent: Int = 0,
    val lastUpdated: Date? = null,
    val error: String? = null
)

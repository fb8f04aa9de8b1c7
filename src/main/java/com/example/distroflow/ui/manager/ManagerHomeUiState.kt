/*
 * Immutable summary state for the manager home screen: rep count, assigned and unassigned dealer
 * counts, coverage as a whole percent and last-updated time, starting loading with zeros.
 */
package com.example.distroflow.ui.manager

import java.util.Date

data class ManagerHomeUiState(
    val isLoading: Boolean = true,
    val userName: String? = null,
    val salesRepCount: Int = 0,
    val assignedDealers: Int = 0,
    val unassignedDealers: Int = 0,
    val coveragePercent: Int = 0,
    val lastUpdated: Date? = null,
    val errorMessage: String? = null
)

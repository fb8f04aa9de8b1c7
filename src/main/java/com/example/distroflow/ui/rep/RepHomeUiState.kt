/*
 * Holds immutable state for the rep home screen: the user, today's check-in and three counts; the
 * defaults mean loading, with zero counts and no user.
 */
package com.example.distroflow.ui.rep

import com.example.distroflow.domain.model.CheckIn
import com.example.distroflow.domain.model.User

data class RepHomeUiState(
    val isLoading: Boolean = true,
    val currentUser: User? = null,
    val todayCheckIn: CheckIn? = null,
    val assignedDealersCount: Int = 0,
    val ordersPlacedCount: Int = 0,
    val visitsTodayCount: Int = 0
)

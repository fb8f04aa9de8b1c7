/*
 * Immutable screen state that starts loading, with no orders and nothing submitted.
 */
package com.example.distroflow.ui.rep

import com.example.distroflow.domain.model.Order

data class ReturnsUiState(
    val isLoading: Boolean = true,
    val orders: List<Order> = emptyList(),
    val submitted: Boolean = false,
)

/*
 * Immutable screen state for creating an order: it starts in loading with empty product and dealer
 * lists, no selected dealer, an empty cart, blank search and no error.
 */
package com.example.distroflow.ui.rep

import com.example.distroflow.domain.model.Dealer
import com.example.distroflow.domain.model.Product

data class CreateOrderUiState(
    val isLoading: Boolean = true,
    val products: List<Product> = emptyList(),
    val dealers: List<Dealer> = emptyList(),
    val selectedDealerId: String? = null,
    val cart: Map<String, Int> = emptyMap(),
    val submitted: Boolean = false,
    val searchQuery: String = "",
    val error: String? = null,
    val isSubmitting: Boolean = false
)

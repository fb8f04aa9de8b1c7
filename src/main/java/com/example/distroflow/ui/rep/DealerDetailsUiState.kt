/*
 * Immutable screen state for one dealer's details: the dealer, its orders, any active visit, the
 * latest location sample, a visit-operation flag and messages, starting in loading.
 */
package com.example.distroflow.ui.rep

import com.example.distroflow.domain.model.Dealer
import com.example.distroflow.domain.model.LatLngSample
import com.example.distroflow.domain.model.Order
import com.example.distroflow.domain.model.Visit

data class DealerDetailsUiState(
    val isLoading: Boolean = true,
    val dealer: Dealer? = null,
    val orders: List<Order> = emptyList(),
    val activeVisit: Visit? = null,
    val currentLocation: LatLngSample? = null,
    val isVisitOperationInProgress: Boolean = false,
    val error: String? = null,
    val visitMessage: String? = null
)

/*
 * Immutable screen state for pairing one selected sales rep with selected dealer IDs; defaults
 * start loading, with empty lists, no selection and no messages.
 */
package com.example.distroflow.ui.manager

import com.example.distroflow.domain.model.Dealer
import com.example.distroflow.domain.model.User

data class ManagerAssignmentsUiState(
    val isLoading: Boolean = true,
    val salesReps: List<User> = emptyList(),
    val dealers: List<Dealer> = emptyList(),
    val selectedRepId: String? = null,
    val selectedDealerIds: List<String> = emptyList(),
    val errorMessage: String? = null,
    val successMessage: String? = null
)

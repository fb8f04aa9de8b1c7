/*
 * Holds the manager live-map screen state: loading flag, rep entries, selection and error.
 */
package com.example.distroflow.ui.manager

data class ManagerLiveUiState(
    val isLoading: Boolean = true,
    val repLocations: List<RepLiveLocation> = emptyList(),
    val selectedLocation: RepLiveLocation? = null,
    val error: String? = null
)

package com.example.distroflow.ui.rep

import com.example.distroflow.domain.model.LatLngSample

/**
 * When error is null, there is no error to show; location is the latest live fix.
 */
data class RepCheckInUiState(
    val isCheckedIn: Boolean = false,
    val location: LatLngSample? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
)

/*
 * Holds one immutable snapshot of the visits screen, with defaults describing a first load that
 * has no visits yet.
 */
package com.example.distroflow.ui.rep

import com.example.distroflow.domain.model.Visit

data class VisitsUiState(
    val isLoading: Boolean = true,
    val visits: List<Visit> = emptyList(),
    val error: String? = null,
    val isAppending: Boolean = false,
    val isLastPage: Boolean = false
)

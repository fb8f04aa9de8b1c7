/*
 * Holds the KPI screen state: a loading flag, the loaded summary or null, and the role.
 */
package com.example.distroflow.ui.kpi

import com.example.distroflow.domain.model.KpiSummary
import com.example.distroflow.domain.model.Role

data class KpiUiState(
    val isLoading: Boolean = true,
    val kpiSummary: KpiSummary? = null,
    val role: Role? = null
)

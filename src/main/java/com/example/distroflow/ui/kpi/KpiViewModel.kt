/*
 * Loads KPI figures for a role and publishes them as read-only state. loadKpis marks the state as
 * loading, reads the current user once, and asks for rep or manager figures for "This Week". It
 * then replaces the whole state with the result.
 */
package com.example.distroflow.ui.kpi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.FakeKpiRepository
import com.example.distroflow.data.repo.KpiRepository
import com.example.distroflow.domain.model.Role

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class KpiViewModel(
    private val kpiRepository: KpiRepository = FakeKpiRepository,
    private val authRepository: AuthRepository = AppGraph.authRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(KpiUiState())
    val uiState: StateFlow<KpiUiState> = _uiState.asStateFlow()

    fun loadKpis(role: Role) {
        viewModelScope.launch {
            // copy changes only the flag and role, so an earlier summary stays visible while
            // loading.
            _uiState.value = _uiState.value.copy(isLoading = true, role = role)

            val currentUser = authRepository.getCurrentUser().first()

            // Any exception from the repository gives a null summary.
            val summary = runCatching {
                when (role) {
                    // A sales rep with no signed-in user also gets a null summary.
                    Role.SALES_REP -> if (currentUser != null) kpiRepository.getRepKpis(currentUser.id, "This Week") else null
                    Role.ADMIN, Role.SALES_MANAGER -> kpiRepository.getManagerKpis("This Week")
                }
            }.getOrNull()

            _uiState.value = KpiUiState(isLoading = false, kpiSummary = summary, role = role)
        }
    }
}

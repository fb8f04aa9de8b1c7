/*
 * Builds the manager dashboard state: the current user's name, the number of sales reps, assigned
 * and unassigned dealer counts, and the share of dealers with at least one assigned user. Each
 * refresh, including the one run on creation, marks the state as loading and then reads the
 * current user. It then fetches reps and dealers concurrently and derives the counts before
 * publishing one new state through the read-only flow.
 */
package com.example.distroflow.ui.manager

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.DealerRepository
import com.example.distroflow.domain.model.Role
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class ManagerHomeViewModel(
    private val authRepository: AuthRepository = AppGraph.authRepository,
    private val dealerRepository: DealerRepository = AppGraph.dealerRepository
) : ViewModel() {

    /**
     * Only this class writes the state; the UI sees it through uiState.
     */
    private val _uiState = MutableStateFlow(ManagerHomeUiState())
    val uiState: StateFlow<ManagerHomeUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Copying keeps the last figures visible while loading, and it clears any earlier
            // error.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

            // If the current user cannot be read, the name becomes null and the dashboard still
            // loads.
            val currentUser = runCatching {
                authRepository.getCurrentUser().first()
            }.getOrNull()

            try {
                // Reps and dealers load in parallel; a failed load falls back to an empty list.
                val (reps, dealers) = coroutineScope {
                    val repsDeferred = async {
                        runCatching { authRepository.getUsersByRole(Role.SALES_REP) }
                            .onFailure { Log.e(TAG, "Failed to fetch sales reps", it) }
                            .getOrElse { emptyList() }
                    }
                    val dealersDeferred = async {
                        runCatching { dealerRepository.getAllDealers() }
                            .onFailure { Log.e(TAG, "Failed to fetch dealers", it) }
                            .getOrElse { emptyList() }
                    }
                    repsDeferred.await() to dealersDeferred.await()
                }

                // A dealer counts as assigned when its assignedUserIds list holds at least one id.
                val assignedDealers = dealers.count { it.assignedUserIds.isNotEmpty() }
                val unassignedDealers = (dealers.size - assignedDealers).coerceAtLeast(0)
                // With 3 of 8 dealers assigned, 300.0 / 8 = 37.5, which roundToInt makes 38. An
                // empty list gives 0 rather than dividing by zero.
                val coveragePercent = if (dealers.isNotEmpty()) {
                    ((assignedDealers.toDouble() * 100.0) / dealers.size).roundToInt()
                } else {
                    0
                }

                // A fresh state replaces every field, so errorMessage is null again and
                // lastUpdated records when this load finished.
                _uiState.value = ManagerHomeUiState(
                    isLoading = false,
                    userName = currentUser?.name,
                    salesRepCount = reps.size,
                    assignedDealers = assignedDealers,
                    unassignedDealers = unassignedDealers,
                    coveragePercent = coveragePercent,
                    lastUpdated = Date()
                )
            } catch (error: Exception) {
                Log.e(TAG, "Failed to refresh manager home dashboard", error)
                // Failed rep or dealer fetches already become empty lists, so this branch handles
                // other exceptions and keeps the previous figures.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = error.message ?: "Unable to load dashboard"
                )
            }
        }
    }

    companion object {
        private const val TAG = "ManagerHomeViewModel"
    }
}

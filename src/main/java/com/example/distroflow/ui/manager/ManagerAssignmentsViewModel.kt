/*
 * Holds the screen state for a manager who links sales reps to dealers: it loads both lists,
 * tracks which rep is chosen and which dealers are ticked, and turns the ticked set into assign
 * and unassign calls. All state lives in one MutableStateFlow that each step replaces with a copy,
 * and the UI reads it through uiState. Loading starts in init. onRepSelected refetches dealers and
 * preselects the ones already linked to that rep. onDealerSelected toggles ticks locally, and
 * assignDealers diffs the ticks against the loaded dealers, applies the difference, then refetches
 * to rebuild the selection.
 */
package com.example.distroflow.ui.manager

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.DealerRepository
import com.example.distroflow.domain.model.Role
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ManagerAssignmentsViewModel : ViewModel() {

    /**
     * Both repositories are resolved from AppGraph on first use, which happens inside the
     * coroutines below rather than at construction.
     */
    private val authRepository: AuthRepository by lazy { AppGraph.authRepository }
    private val dealerRepository: DealerRepository by lazy { AppGraph.dealerRepository }

    /**
     * Every writer reads the current value and copies it, so fields a step does not name keep
     * their previous values.
     */
    private val _uiState = MutableStateFlow(ManagerAssignmentsUiState())
    val uiState: StateFlow<ManagerAssignmentsUiState> = _uiState.asStateFlow()

    init {
        loadData()
    }

    private fun loadData() {
        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
                // Each fetch is wrapped on its own, so a failure in one still lets the other load.
                // A failure is logged and becomes an empty list, so the message choice below
                // depends only on whether each list is empty.
                val salesReps = runCatching {
                    authRepository.getUsersByRole(Role.SALES_REP)
                }.onFailure { error ->
                    Log.e(TAG, "Error loading sales reps", error)
                }.getOrDefault(emptyList())

                val dealers = runCatching {
                    dealerRepository.getAllDealers()
                }.onFailure { error ->
                    Log.e(TAG, "Error loading dealers", error)
                }.getOrDefault(emptyList())

                Log.d(TAG, "Loaded ${salesReps.size} reps and ${dealers.size} dealers")
                
                // For example, 3 reps and 0 dealers gives the dealers message, while both
                // non-empty gives null.
                val errorMessage = when {
                    salesReps.isEmpty() && dealers.isEmpty() -> "Failed to load data. Please check your connection and try again."
                    salesReps.isEmpty() -> "Failed to load sales reps. Dealers loaded successfully."
                    dealers.isEmpty() -> "Failed to load dealers. Sales reps loaded successfully."
                    else -> null
                }

                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    salesReps = salesReps,
                    dealers = dealers,
                    errorMessage = errorMessage
                )
            } catch (e: Exception) {
                // Reached only for exceptions outside the two runCatching blocks; the lists in
                // state are left as they were.
                Log.e(TAG, "Unexpected error loading data", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Failed to load data: ${e.message}"
                )
            }
        }
    }

    /**
     * Stores the chosen rep id, refetches all dealers and preselects those whose assignedUserIds
     * contain the id parsed as an Int. For example, rep "7" with dealer A [7, 9] and dealer B [3]
     * selects only A's id. A non-numeric id gives an empty selection.
     */
    fun onRepSelected(repId: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isLoading = true,
                selectedRepId = repId,
                errorMessage = null,
                successMessage = null
            )
            runCatching { dealerRepository.getAllDealers() }
                .onSuccess { allDealers ->
                    val numericRepId = repId.toIntOrNull()
                    val assignedDealerIds = if (numericRepId != null) {
                        allDealers.filter { it.assignedUserIds.contains(numericRepId) }.map { it.id }
                    } else emptyList()
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        dealers = allDealers,
                        selectedDealerIds = assignedDealerIds
                    )
                }
                .onFailure { error ->
                    Log.e(TAG, "Error loading dealers on rep select", error)
                    // On failure the new selectedRepId is kept, but dealers and selectedDealerIds
                    // still hold the values from before the call.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "Failed to load dealers: ${error.message}"
                    )
                }
        }
    }

    /**
     * Toggles one dealer id in the selection without calling any repository. It also clears both
     * messages so stale feedback disappears once the selection changes.
     */
    fun onDealerSelected(dealerId: String) {
        val currentSelected = _uiState.value.selectedDealerIds.toMutableList()
        if (currentSelected.contains(dealerId)) {
            currentSelected.remove(dealerId)
        } else {
            currentSelected.add(dealerId)
        }
        _uiState.value = _uiState.value.copy(
            selectedDealerIds = currentSelected,
            errorMessage = null,
            successMessage = null
        )
    }

    /**
     * Compares the ticked dealers with those linked to the selected rep in the current state. It
     * sends one repository call per changed dealer, then refetches dealers so the shown selection
     * matches stored data.
     */
    fun assignDealers() {
        viewModelScope.launch {
            // Does nothing when no rep has been selected.
            val selectedRepId = _uiState.value.selectedRepId ?: return@launch
            
            val repIdInt = selectedRepId.toIntOrNull()
            if (repIdInt == null) {
                _uiState.value = _uiState.value.copy(
                    errorMessage = "Invalid user identifier. Please reselect the user.",
                    successMessage = null
                )
                return@launch
            }

            // The diff uses the dealers from the last fetch in state, not a fresh read.
            val currentDealers = _uiState.value.dealers
            val desiredAssigned = _uiState.value.selectedDealerIds.toSet()

            val currentlyAssigned = currentDealers
                .filter { it.assignedUserIds.contains(repIdInt) }
                .map { it.id }
                .toSet()

            // For example, desired {1, 2} and current {2, 3} give toAssign {1} and toUnassign {3}.
            val toAssign = desiredAssigned - currentlyAssigned
            val toUnassign = currentlyAssigned - desiredAssigned

            // When the sets already match, no repository call is made and only a notice is shown.
            if (toAssign.isEmpty() && toUnassign.isEmpty()) {
                _uiState.value = _uiState.value.copy(
                    errorMessage = null,
                    successMessage = "Nothing to update for this user."
                )
                return@launch
            }

            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null, successMessage = null)

            // Collects per-dealer failures so that one failed dealer does not stop the rest. All
            // assignments run before any unassignment.
            val errors = mutableListOf<String>()

            // Apply assignments
            toAssign.forEach { dealerId ->
                val dealerIdInt = dealerId.toIntOrNull()
                // An id that does not parse is recorded as an error and skipped.
                if (dealerIdInt == null) {
                    errors.add("Invalid dealer id: $dealerId")
                    return@forEach
                }
                // Each call passes a one-element list holding only the selected rep.
                runCatching { dealerRepository.assignDealerToUsers(dealerIdInt, listOf(repIdInt)) }
                    .onFailure { error ->
                        Log.e(TAG, "Failed to assign dealer $dealerId to $selectedRepId", error)
                        errors.add("Assign $dealerId: ${error.message ?: "unknown error"}")
                    }
            }

            // Apply unassignments
            toUnassign.forEach { dealerId ->
                val dealerIdInt = dealerId.toIntOrNull()
                if (dealerIdInt == null) {
                    errors.add("Invalid dealer id: $dealerId")
                    return@forEach
                }
                runCatching { dealerRepository.unassignDealerFromUsers(dealerIdInt, listOf(repIdInt)) }
                    .onFailure { error ->
                        Log.e(TAG, "Failed to unassign dealer $dealerId from $selectedRepId", error)
                        errors.add("Unassign $dealerId: ${error.message ?: "unknown error"}")
                    }
            }

            // Refresh dealers and compute final selections from source of truth
            runCatching { dealerRepository.getAllDealers() }
                .onSuccess { refreshedDealers ->
                    val refreshedSelectedIds = refreshedDealers
                        .filter { it.assignedUserIds.contains(repIdInt) }
                        .map { it.id }

                    // The counts are of attempted changes. The summary is shown only when errors
                    // is empty, so in that case they equal the applied changes.
                    val assigningCount = toAssign.size
                    val unassigningCount = toUnassign.size
                    val summaryParts = mutableListOf<String>()
                    if (assigningCount > 0) summaryParts.add("Assigned $assigningCount dealer(s)")
                    if (unassigningCount > 0) summaryParts.add("Unassigned $unassigningCount dealer(s)")
                    val summary = summaryParts.joinToString(", ")

                    // The selection is rebuilt from the refreshed dealers, so dealers whose update
                    // failed show their stored state again rather than the user's ticks.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        dealers = refreshedDealers,
                        selectedDealerIds = refreshedSelectedIds,
                        errorMessage = if (errors.isNotEmpty()) "Some updates failed: ${errors.joinToString("; ")}" else null,
                        successMessage = if (errors.isEmpty()) summary else null
                    )
                }
                .onFailure { error ->
                    Log.e(TAG, "Error refreshing dealers after assignment", error)
                    // When the refresh fails, dealers and selectedDealerIds keep their pre-update
                    // values. Any per-dealer errors collected above lead this message.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = if (errors.isNotEmpty()) "Some updates failed: ${errors.joinToString("; ")}; failed to refresh dealers: ${error.message}"
                            else "Changes applied but failed to refresh dealers: ${error.message}"
                    )
                }
        }
    }

    /**
     * Clears only the two messages; the lists and selections stay as they are.
     */
    fun clearMessages() {
        _uiState.value = _uiState.value.copy(
            errorMessage = null,
            successMessage = null
        )
    }

    companion object {
        /**
         * Log tag used for every debug and error line written here.
         */
        private const val TAG = "ManagerAssignmentsVM"
    }
}

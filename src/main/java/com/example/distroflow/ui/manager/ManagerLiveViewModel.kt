/*
 * Fetches all sales reps from the auth repository, then loads each rep's latest location
 * concurrently and publishes the combined, name-sorted list through one state flow. A load starts
 * at construction and again on each refresh, and a new load cancels the previous job so its result
 * takes over. Selection lives in the same state: only a rep with a location can be selected, and
 * dismissing clears it. Lookup failures become per-rep or overall error text instead of being
 * thrown to the UI.
 */
package com.example.distroflow.ui.manager

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.LocationRepository
import com.example.distroflow.domain.model.Role
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ManagerLiveViewModel(
    private val authRepository: AuthRepository = AppGraph.authRepository,
    private val locationRepository: LocationRepository = AppGraph.locationRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ManagerLiveUiState())
    val uiState: StateFlow<ManagerLiveUiState> = _uiState.asStateFlow()

    /**
     * Keeps the running load so the next load or onCleared can cancel it.
     */
    private var loadJob: Job? = null

    init {
        loadRepLocations()
    }

    fun refresh() {
        loadRepLocations()
    }

    fun onRepSelected(item: RepLiveLocation) {
        // Reps without a location are ignored, so a set selectedLocation always carries a
        // location.
        if (item.location != null) {
            _uiState.value = _uiState.value.copy(selectedLocation = item)
        }
    }

    fun dismissSelectedLocation() {
        _uiState.value = _uiState.value.copy(selectedLocation = null)
    }

    private fun loadRepLocations() {
        // Cancelling first keeps an older, slower load from overwriting a newer result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Existing rep entries and selection are kept while loading; only the flag and error
            // change.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            // A failed rep lookup is logged and treated as an empty list, which leads to the
            // no-reps branch below.
            val repsResult = runCatching {
                authRepository.getUsersByRole(Role.SALES_REP)
            }

            repsResult.onFailure { throwable ->
                Log.e(TAG, "Failed to load sales reps", throwable)
            }

            val reps = repsResult.getOrNull().orEmpty()

            // An empty or failed rep list clears the entries and stops here, so no location
            // requests are made.
            if (reps.isEmpty()) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    repLocations = emptyList(),
                    error = "No sales representatives available."
                )
                return@launch
            }

            // Fetch each rep's latest location in parallel.
            val latestLocations = coroutineScope {
                // Each async returns an entry instead of throwing, so one rep's failure does not
                // cancel the other fetches; coroutineScope waits for all of them.
                reps.map { rep ->
                    async {
                        // A non-numeric id such as "abc" yields an error entry without a request;
                        // "42" becomes 42.
                        val userId = rep.id.toIntOrNull() ?: return@async RepLiveLocation(
                            user = rep,
                            location = null,
                            error = "Invalid user identifier"
                        )
                        val locationResult = runCatching {
                            locationRepository.getLatestLocationForUser(userId)
                        }
                        // A found location, a null meaning no data, or an exception each map to
                        // one entry; the exception's message, or a fallback, becomes its error.
                        locationResult.fold(
                            onSuccess = { loc ->
                                if (loc == null) {
                                    RepLiveLocation(user = rep, location = null, error = "No recent location data")
                                } else {
                                    RepLiveLocation(user = rep, location = loc, error = null)
                                }
                            },
                            onFailure = { err ->
                                Log.e(TAG, "Failed to fetch location for user ${rep.id}", err)
                                RepLiveLocation(user = rep, location = null, error = err.message ?: "Unable to fetch location")
                            }
                        )
                    }
                }.awaitAll()
            }

            // Sorting ignores case using the device locale, so "alice" comes before "Bob".
            val sorted = latestLocations.sortedBy { it.user.name.lowercase(Locale.getDefault()) }
            // The overall error appears only when no rep has a location; three reps with one
            // location give null.
            val overallError = if (sorted.all { it.location == null }) {
                "No live locations available."
            } else {
                null
            }

            // Publishes the sorted entries and clears loading in one update.
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                repLocations = sorted,
                error = overallError
            )
        }
    }

    override fun onCleared() {
        super.onCleared()
        loadJob?.cancel()
    }

    companion object {
        private const val TAG = "ManagerLiveViewModel"
    }
}

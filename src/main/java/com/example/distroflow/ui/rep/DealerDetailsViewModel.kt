/*
 * Holds the screen state for one dealer and drives starting and ending a visit there. On creation
 * it loads the dealer, its orders and the signed-in rep's active visit into one state flow. A
 * separate job streams live location into that same state. startVisit and endVisit both read the
 * latest location from it, so location updates must have delivered a sample before either can
 * proceed. Failures are caught and written to the error field instead of being thrown.
 */
package com.example.distroflow.ui.rep

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.DealerRepository
import com.example.distroflow.data.repo.LocationRepository
import com.example.distroflow.data.repo.OrderRepository
import com.example.distroflow.data.repo.VisitRepository
import com.example.distroflow.domain.model.VisitOutcome

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * dealerId arrives as a string: loading parses it to an Int for the dealer lookup but passes the
 * raw string to the order lookup.
 */
class DealerDetailsViewModel(
    private val dealerId: String,
    private val dealerRepository: DealerRepository = AppGraph.dealerRepository,
    private val orderRepository: OrderRepository = AppGraph.orderRepository,
    private val visitRepository: VisitRepository = AppGraph.visitRepository,
    private val locationRepository: LocationRepository = AppGraph.locationRepository,
    private val authRepository: AuthRepository = AppGraph.authRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(DealerDetailsUiState())
    val uiState: StateFlow<DealerDetailsUiState> = _uiState.asStateFlow()
    /**
     * Set only by loadDealerDetails and read again by endVisit to refresh the active visit; null
     * until that step runs or when no user is signed in.
     */
    private var currentRepId: String? = null
    private var locationJob: Job? = null

    init {
        loadDealerDetails()
    }

    private fun loadDealerDetails() {
        viewModelScope.launch {
            // Clears any earlier error while keeping the other fields.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                // A non-numeric id such as "abc" gives null here, and the thrown exception reaches
                // the catch below as the error "Dealer id not valid".
                val dealerIdInt = dealerId.toIntOrNull()
                    ?: throw IllegalArgumentException("Dealer id not valid")
                val dealer = dealerRepository.getDealer(dealerIdInt)
                val orders = orderRepository.getOrdersForDealer(dealerId)
                val currentUser = authRepository.getCurrentUser().first()
                currentRepId = currentUser?.id
                // Only an active visit at this dealer is shown here
                val activeVisit = visitRepository.getActiveVisit(currentRepId)?.takeIf { it.dealerId == dealer.id }
                // Builds a fresh state, so fields such as visitMessage reset, but keeps the
                // location read now because the location job may have written one during loading.
                _uiState.value = DealerDetailsUiState(
                    isLoading = false,
                    dealer = dealer,
                    orders = orders,
                    activeVisit = activeVisit,
                    currentLocation = _uiState.value.currentLocation
                )
            } catch (ex: Exception) {
                // Any failure resets the whole state, including currentLocation, which a running
                // location job fills again on its next sample.
                _uiState.value = DealerDetailsUiState(
                    isLoading = false,
                    dealer = null,
                    orders = emptyList(),
                    activeVisit = null,
                    currentLocation = null,
                    error = ex.message ?: "Failed to load dealer"
                )
            }
        }
    }

    fun startLocationUpdates() {
        // Repeated calls while the collector runs return here, so only one collector writes
        // location at a time.
        if (locationJob?.isActive == true) return
        locationJob = viewModelScope.launch {
            try {
                locationRepository.getLiveLocation().collect { sample ->
                    _uiState.value = _uiState.value.copy(currentLocation = sample)
                }
            } catch (ex: Exception) {
                // Collection stops after an error and the job finishes, so a later
                // startLocationUpdates call passes the guard and collects again.
                _uiState.value = _uiState.value.copy(error = ex.message ?: "Location unavailable")
            }
        }
    }

    fun stopLocationUpdates() {
        // Clearing the reference lets the next startLocationUpdates launch a new job.
        locationJob?.cancel()
        locationJob = null
    }

    fun startVisit(notes: String?) {
        // Without a loaded dealer the call returns silently, while a missing location is reported
        // as an error.
        val dealer = _uiState.value.dealer ?: return
        val location = _uiState.value.currentLocation ?: run {
            _uiState.value = _uiState.value.copy(error = "Location required to start visit")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isVisitOperationInProgress = true, error = null)
            try {
                val visit = visitRepository.startVisit(
                    dealerId = dealer.id,
                    lat = location.lat,
                    lng = location.lng,
                    notes = notes
                )
                _uiState.value = _uiState.value.copy(
                    isVisitOperationInProgress = false,
                    error = null,
                    activeVisit = visit.takeIf { it.dealerId == dealer.id }
                )
            } catch (ex: Exception) {
                _uiState.value = _uiState.value.copy(isVisitOperationInProgress = false, error = ex.message ?: "Unable to start visit")
            }
        }
    }

    fun endVisit(notes: String?, outcome: VisitOutcome, photos: List<String>) {
        // With no active visit shown there is nothing to end, so the call returns.
        val active = _uiState.value.activeVisit ?: return
        val location = _uiState.value.currentLocation ?: run {
            _uiState.value = _uiState.value.copy(error = "Location required to end visit")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isVisitOperationInProgress = true, error = null)
            try {
                visitRepository.endVisit(
                    visitId = active.id,
                    lat = location.lat,
                    lng = location.lng,
                    notes = notes,
                    outcome = outcome,
                    photos = photos
                )
                // Re-reads the active visit instead of setting it to null, so whatever the
                // repository now reports for this dealer is shown.
                val refreshed = visitRepository.getActiveVisit(currentRepId)?.takeIf { it.dealerId == active.dealerId }
                _uiState.value = _uiState.value.copy(
                    isVisitOperationInProgress = false,
                    activeVisit = refreshed,
                    error = null,
                    visitMessage = "Visit captured successfully"
                )
            } catch (ex: Exception) {
                _uiState.value = _uiState.value.copy(isVisitOperationInProgress = false, error = ex.message ?: "Unable to end visit")
            }
        }
    }

    fun clearVisitMessage() {
        // visitMessage is set only by endVisit and cleared only here.
        _uiState.value = _uiState.value.copy(visitMessage = null)
    }

    override fun onCleared() {
        super.onCleared()
        locationJob?.cancel()
    }

    companion object {
        fun factory(dealerId: String): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The factory supplies only the dealer id, so the repositories come from the
                // AppGraph defaults.
                return if (modelClass.isAssignableFrom(DealerDetailsViewModel::class.java)) {
                    @Suppress("UNCHECKED_CAST")
                    DealerDetailsViewModel(dealerId) as T
                } else {
                    throw IllegalArgumentException("Unknown ViewModel class")
                }
            }
        }
    }
}

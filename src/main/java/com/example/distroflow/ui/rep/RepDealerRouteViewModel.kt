/*
 * Holds the state of a sales rep's route screen and the actions taken on it. refresh runs once
 * from init and again on demand. It reads the current user, today's assigned routes and any active
 * visit, and falls back to the user's dealers when no route stop exists. startVisit and endVisit
 * call the visit repository and update the active visit. All three launch in viewModelScope and
 * hold the same mutex, so their read-and-write steps on _uiState run one at a time. Failures are
 * caught and shown through errorMessage instead of being thrown.
 */
package com.example.distroflow.ui.rep

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.DealerRepository
import com.example.distroflow.data.repo.RouteRepository
import com.example.distroflow.data.repo.VisitRepository
import com.example.distroflow.domain.model.Dealer
import com.example.distroflow.domain.model.RouteStop
import com.example.distroflow.domain.model.VisitOutcome
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Each repository defaults to the one from AppGraph, and passing another replaces only that
 * dependency.
 */
class RepDealerRouteViewModel(
    private val routeRepository: RouteRepository = AppGraph.routeRepository,
    private val visitRepository: VisitRepository = AppGraph.visitRepository,
    private val dealerRepository: DealerRepository = AppGraph.dealerRepository,
    private val authRepository: AuthRepository = AppGraph.authRepository
) : ViewModel() {

    /**
     * Only this class writes the state, and the UI sees the read-only uiState view of it.
     */
    private val _uiState = MutableStateFlow(RepDealerRouteUiState())
    val uiState: StateFlow<RepDealerRouteUiState> = _uiState.asStateFlow()

    /**
     * Set by refresh from the signed-in user and read by endVisit. It stays null until a refresh
     * reads a user, and it becomes null again when no user is signed in.
     */
    private var currentRepId: String? = null
    private val mutex = Mutex() // serializes refresh runs and visit actions

    init {
        refresh()
    }

    /**
     * isLoading is cleared on both success and failure. On success the previous state is copied,
     * so isSaving keeps its value.
     */
    fun refresh() {
        viewModelScope.launch {
            mutex.withLock {
                _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)

                try {
                    // first() takes the user flow's current value and stops collecting.
                    val currentUser = authRepository.getCurrentUser().first()
                    currentRepId = currentUser?.id
                    // The dealer lookup needs a numeric id, so an id such as "abc" gives null and
                    // skips the fallback.
                    val repIdInt = currentUser?.id?.toIntOrNull()

                    val routes = routeRepository.getAssignedRoutes(LocalDate.now())
                    // Stops from every route are merged, in route order, into one list.
                    val routeStops = routes.flatMap { it.stops }

                    // Without assigned route stops, fall back to the rep's dealers
                    val fallbackStops = if (routeStops.isEmpty() && repIdInt != null) {
                        dealersToStops(dealerRepository.getDealersForUser(repIdInt))
                    } else emptyList()

                    val stops = if (routeStops.isNotEmpty()) routeStops else fallbackStops

                    // Without a known rep id no lookup is made, and the active visit is cleared.
                    val activeVisit = currentRepId?.let { visitRepository.getActiveVisit(it) }

                    // usingFallback is true only when the dealer fallback produced stops. With no
                    // routes and no dealers the list is empty and the flag stays false.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        stops = stops,
                        assignments = routes,
                        activeVisit = activeVisit,
                        errorMessage = null,
                        usingFallback = routeStops.isEmpty() && fallbackStops.isNotEmpty()
                    )
                } catch (error: Exception) {
                    // A fresh state is used here, not a copy, so stops, assignments, the active
                    // visit and usingFallback from an earlier load are all cleared next to the
                    // error.
                    _uiState.value = RepDealerRouteUiState(
                        isLoading = false,
                        stops = emptyList(),
                        assignments = emptyList(),
                        activeVisit = null,
                        errorMessage = error.message ?: "Failed to load routes"
                    )
                }
            }
        }
    }

    /**
     * The visit returned by the repository becomes the active visit, and stops and the other
     * fields are kept. On failure the earlier active visit stays and only the error is set.
     */
    fun startVisit(dealerId: String, latitude: Double, longitude: Double, notes: String?) {
        // This runs under the mutex, so a refresh that started earlier cannot write its older
        // active visit over this one.
        viewModelScope.launch {
            mutex.withLock {
                _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)

                try {
                    val activeVisit = visitRepository.startVisit(
                        dealerId = dealerId,
                        lat = latitude,
                        lng = longitude,
                        notes = notes
                    )
                    _uiState.value = _uiState.value.copy(
                        isSaving = false,
                        activeVisit = activeVisit,
                        errorMessage = null
                    )
                } catch (error: Exception) {
                    _uiState.value = _uiState.value.copy(
                        isSaving = false,
                        errorMessage = error.message ?: "Unable to start visit"
                    )
                }
            }
        }
    }

    fun endVisit(
        visitId: String,
        latitude: Double,
        longitude: Double,
        notes: String?,
        outcome: VisitOutcome,
        photos: List<String>
    ) {
        viewModelScope.launch {
            mutex.withLock {
                _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)

                try {
                    visitRepository.endVisit(
                        visitId = visitId,
                        lat = latitude,
                        lng = longitude,
                        notes = notes,
                        outcome = outcome,
                        photos = photos
                    )
                    // The active visit is read again from the repository for currentRepId instead
                    // of being set to null, so the state shows whatever the repository still
                    // reports as active.
                    val updatedActiveVisit = visitRepository.getActiveVisit(currentRepId)
                    _uiState.value = _uiState.value.copy(
                        isSaving = false,
                        activeVisit = updatedActiveVisit,
                        errorMessage = null
                    )
                } catch (error: Exception) {
                    _uiState.value = _uiState.value.copy(
                        isSaving = false,
                        errorMessage = error.message ?: "Unable to end visit"
                    )
                }
            }
        }
    }

    /**
     * Turns dealers into stops in list order, with "fallback-" id prefixes and positions counting
     * from 1. For example, dealers with ids 7 and 9 become "fallback-7" at 1 and "fallback-9" at
     * 2. An empty list gives no stops.
     */
    private fun dealersToStops(dealers: List<Dealer>): List<RouteStop> =
        dealers.mapIndexed { index, dealer ->
            RouteStop(
                "fallback-${dealer.id}",
                dealer,
                index + 1,
                null
            )
        }
}

package com.example.distroflow.ui.rep

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.CheckInRepository
import com.example.distroflow.data.repo.DealerRepository
import com.example.distroflow.data.repo.OrderRepository
import com.example.distroflow.data.repo.RouteRepository
import com.example.distroflow.data.repo.VisitRepository
import com.example.distroflow.domain.model.OrderStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date

class RepHomeViewModel(
    private val authRepository: AuthRepository = AppGraph.authRepository,
    private val checkInRepository: CheckInRepository = AppGraph.checkInRepository,
    private val orderRepository: OrderRepository = AppGraph.orderRepository,
    private val dealerRepository: DealerRepository = AppGraph.dealerRepository,
    private val routeRepository: RouteRepository = AppGraph.routeRepository,
    private val visitRepository: VisitRepository = AppGraph.visitRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(RepHomeUiState())
    val uiState: StateFlow<RepHomeUiState> = _uiState.asStateFlow()

    init { refresh() }

    /**
     * Reloads the dashboard counts for the current rep.
     *
     * - Ordered = this rep's orders in DRAFT, SUBMITTED, APPROVED or FULFILLED
     *   whose approval (approved/fulfilled only), update or creation time is at
     *   or after the start of today.
     * - Dealers = total stops on today's assigned routes, or the size of the
     *   rep's dealer list when there are no stops.
     * - Visits = the rep's visits (first page of 100) started at or after the
     *   start of today.
     */
    fun refresh() {
        viewModelScope.launch {
            // Keeps the previous counts visible while loading; the final assignment replaces the
            // whole state.
            _uiState.value = _uiState.value.copy(isLoading = true)
            // Reads the current user once; with no user, every count is 0 and the check-in is
            // null.
            val user = authRepository.getCurrentUser().first()
            val today = user?.let { checkInRepository.getTodayCheckIn(it.id) }
            // A failed order fetch counts as no orders, as a failed route or visit lookup does.
            val orders = user?.let { runCatching { orderRepository.getOrdersForUser(it.id) }.getOrNull() }

            // A failed route lookup counts as no routes, so the dealer count falls back to the
            // dealer list.
            val routeAssignments = runCatching { routeRepository.getAssignedRoutes(LocalDate.now()) }
                .getOrDefault(emptyList())
            val dealers = user?.let { dealerRepository.getDealersForUser(it.id.toIntOrNull()) }
            // Start of today in the system default zone.
            val startOfToday = ZonedDateTime
                .now(ZoneId.systemDefault())
                .withHour(0).withMinute(0).withSecond(0).withNano(0)
                .toInstant()
            val orderedAtStatuses = setOf(
                OrderStatus.DRAFT,
                OrderStatus.SUBMITTED,
                OrderStatus.APPROVED,
                OrderStatus.FULFILLED,
            )
            val orderedToday = orders?.count { order ->
                order.status in orderedAtStatuses && (
                    (when (order.status) {
                        // Approved and fulfilled orders date from approval, falling back to update
                        // and then creation time; an order with none of these is not counted.
                        OrderStatus.APPROVED,
                        OrderStatus.FULFILLED ->
                            order.approvedAt ?: order.updatedAt ?: order.createdAt
                        else -> order.updatedAt ?: order.createdAt
                    })?.let { !it.isBefore(startOfToday) } == true
                )
            } ?: 0
            // Visits today: count visits with startedAt at or after the start of
            // today, using the visits API.
            val todayVisits = if (user == null) 0 else runCatching {
                // Only the first page of 100 is read; visits beyond it are not counted.
                val page = visitRepository.getVisitsForRep(user.id, page = 1, perPage = 100)
                // startedAt is compared as a Date; not-before keeps visits starting exactly at
                // midnight.
                val startAsDate = Date.from(startOfToday)
                page.visits.count { v ->
                    !v.startedAt.before(startAsDate)
                }
            }.getOrDefault(0)

            // Sum of stops across today's routes; when that is zero (no routes, empty routes or a
            // failed route lookup), the rep's dealer list size is used, else 0.
            val dealersToday = (
                if (routeAssignments.isNotEmpty()) routeAssignments.sumOf { it.stops.size } else 0
            ).takeIf { it > 0 } ?: dealers?.size ?: 0

            _uiState.value = RepHomeUiState(
                isLoading = false,
                currentUser = user,
                todayCheckIn = today,
                assignedDealersCount = dealersToday,
                ordersPlacedCount = orderedToday,
                visitsTodayCount = todayVisits,
            )
        }
    }
}

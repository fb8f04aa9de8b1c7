/*
 * Backs the returns screen. On creation it loads the signed-in user's orders into one state flow.
 * On request it turns a chosen order into a submitted return. Both paths read only the first
 * current-user emission.
 */
package com.example.distroflow.ui.rep

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.FakeOrderRepository
import com.example.distroflow.data.repo.FakeReturnRepository
import com.example.distroflow.data.repo.OrderRepository
import com.example.distroflow.data.repo.ReturnRepository
import com.example.distroflow.domain.model.Order
import com.example.distroflow.domain.model.ReturnRequest
import com.example.distroflow.domain.model.ReturnStatus

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ReturnsViewModel(
    private val orderRepository: OrderRepository = FakeOrderRepository,
    private val returnRepository: ReturnRepository = FakeReturnRepository,
    private val authRepository: AuthRepository = AppGraph.authRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ReturnsUiState())
    val uiState: StateFlow<ReturnsUiState> = _uiState.asStateFlow()

    init {
        loadOrders()
    }
    private fun loadOrders() {
        viewModelScope.launch {
            // copy keeps any orders already on screen while the loading flag is raised.
            _uiState.value = _uiState.value.copy(isLoading = true)
            val user = authRepository.getCurrentUser().first()
            if (user == null) {
                // With no signed-in user the whole state is replaced, so no orders remain.
                _uiState.value = ReturnsUiState(isLoading = false)
                return@launch
            }
            val orders = orderRepository.getOrdersForUser(user.id)
            // A fresh state is built rather than copied, which also clears any earlier submitted
            // flag.
            _uiState.value = ReturnsUiState(isLoading = false, orders = orders)
        }
    }

    fun createReturn(order: Order, reason: String) {
        viewModelScope.launch {
            // Without a signed-in user nothing is created and the state stays unchanged.
            val user = authRepository.getCurrentUser().first() ?: return@launch
            // Every item of the order goes into the return, under a new random id and the current
            // time.
            val returnRequest = ReturnRequest(
                id = UUID.randomUUID().toString(),
                orderId = order.id,
                creatorUserId = user.id,
                items = order.items,
                reason = reason,
                status = ReturnStatus.SUBMITTED,
                createdAt = Instant.now(),
                notes = "Drafted from mobile app"
            )
            returnRepository.createReturn(returnRequest)
            // Set only after the repository call returns.
            _uiState.value = _uiState.value.copy(submitted = true)
        }
    }
}

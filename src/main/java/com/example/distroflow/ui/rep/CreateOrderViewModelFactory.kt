/*
 * Builds a CreateOrderViewModel for the lifecycle ViewModelProvider by passing it four
 * repositories. These default to the shared instances held by AppGraph, and callers may pass their
 * own instead.
 */
package com.example.distroflow.ui.rep

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.DealerRepository
import com.example.distroflow.data.repo.OrderRepository
import com.example.distroflow.data.repo.ProductRepository

class CreateOrderViewModelFactory(
    private val productRepository: ProductRepository = AppGraph.productRepository,
    private val orderRepository: OrderRepository = AppGraph.orderRepository,
    private val authRepository: AuthRepository = AppGraph.authRepository,
    private val dealerRepository: DealerRepository = AppGraph.dealerRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype of CreateOrderViewModel, so a request for
        // ViewModel itself still gets this model.
        if (modelClass.isAssignableFrom(CreateOrderViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CreateOrderViewModel(productRepository, orderRepository, authRepository, dealerRepository) as T
        }
        // Any unrelated class fails here rather than getting an object of the wrong type.
        throw IllegalArgumentException("Unknown ViewModel class ${modelClass.name}")
    }
}

package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.Order

interface OrderRepository {
    suspend fun createOrder(order: Order)
    /**
     * The return type is non-null, so a missing id cannot be reported as null.
     */
    suspend fun getOrder(id: String): Order
    suspend fun getOrdersForUser(userId: String): List<Order>
    suspend fun getOrdersForDealer(dealerId: String): List<Order>
}

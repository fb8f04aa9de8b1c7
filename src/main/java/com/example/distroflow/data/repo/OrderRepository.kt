/*
 * Defines order storage: creating an order, looking one up by id, and listing orders by user or
 * dealer.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.Order

interface OrderRepository {
    suspend fun createOrder(order: Order)
    suspend fun getOrder(id: String): Order?
    suspend fun getOrdersForUser(userId: String): List<Order>
    suspend fun getOrdersForDealer(dealerId: String): List<Order>
}

/*
 * Keeps return requests in memory, starting with two sample requests. createReturn appends to one
 * shared state flow, and getReturnsForUser filters the current snapshot by creator id. The list is
 * always swapped out whole and never changed in place, so anyone collecting returns gets a new
 * list after each create. Nothing is saved, so the data resets when the process restarts.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.OrderItem
import com.example.distroflow.domain.model.ReturnRequest
import com.example.distroflow.domain.model.ReturnStatus

import java.math.BigDecimal
import java.time.Instant

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FakeReturnRepository : ReturnRepository {
    /**
     * Backing state for both the public flow and the lookups; it is only ever replaced with a new
     * list.
     */
    private val _returns = MutableStateFlow(
        listOf(
            ReturnRequest(
                id = "7001",
                orderId = "5001",
                creatorUserId = "101",
                items = listOf(
                    OrderItem(
                        productId = "1005",
                        qty = 1,
                        unitPrice = BigDecimal("112000.00")
                    )
                ),
                reason = "Damaged packaging during delivery",
                status = ReturnStatus.APPROVED,
                createdAt = Instant.parse("2025-10-12T08:00:00Z"),
                notes = "Approved for immediate replacement"
            ),
            ReturnRequest(
                id = "7002",
                orderId = "5003",
                creatorUserId = "102",
                items = listOf(
                    OrderItem(
                        productId = "1002",
                        qty = 1,
                        unitPrice = BigDecimal("144000.00")
                    )
                ),
                reason = "Incorrect configuration shipped",
                status = ReturnStatus.SUBMITTED,
                createdAt = Instant.parse("2025-10-13T06:20:00Z"),
                notes = "Awaiting warehouse inspection"
            )
        )
    )

    /**
     * Read-only view for observers, so callers cannot assign a new list through it.
     */
    val returns: StateFlow<List<ReturnRequest>> = _returns.asStateFlow()

    override suspend fun createReturn(returnRequest: ReturnRequest) {
        // Ids are not checked for duplicates: creating another request with id 7001 leaves three
        // entries, two of them with that id.
        _returns.value = _returns.value + returnRequest
    }

    /**
     * An unknown user gets an empty list; with the seed data, user "101" gets only request 7001.
     */
    override suspend fun getReturnsForUser(userId: String): List<ReturnRequest> {
        // In the fake, filter returns for the same owner id in the request.
        return returns.value.filter { it.creatorUserId == userId }
    }
}

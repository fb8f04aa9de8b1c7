/*
 * Immutable return of OrderItem lines against one order, tracked by ReturnStatus, with optional
 * notes.
 */
package com.example.distroflow.domain.model

import java.time.Instant

data class ReturnRequest(
    val id: String,
    val orderId: String,
    val creatorUserId: String,
    val items: List<OrderItem>,
    val reason: String,
    val status: ReturnStatus,
    val createdAt: Instant,
    val notes: String? = null
)

/*
 * Describes an order with its dealer, creator, line items, decimal totals and status, plus
 * optional approval, rejection and update details.
 */
package com.example.distroflow.domain.model

import java.math.BigDecimal
import java.time.Instant

/**
 * Dealer and creator names, and the dealer address, default to null, so an order can be built from
 * ids alone.
 */
data class Order(
    val id: String,
    val code: String,
    val dealerId: String,
    val creatorUserId: String,
    val dealerName: String? = null,
    val dealerAddress: String? = null,
    val creatorName: String? = null,
    val items: List<OrderItem>,
    val subtotal: BigDecimal,
    val taxTotal: BigDecimal,
    val discountTotal: BigDecimal,
    val grandTotal: BigDecimal,
    val status: OrderStatus,
    val notes: String? = null,
    val approvedBy: String? = null,
    val approvedAt: Instant? = null,
    val rejectedReason: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant? = null
)

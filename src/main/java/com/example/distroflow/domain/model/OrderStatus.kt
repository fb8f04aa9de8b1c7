/*
 * Lists the states an order's status field can take.
 */
package com.example.distroflow.domain.model

enum class OrderStatus {
    DRAFT, SUBMITTED, APPROVED, REJECTED, FULFILLED, RETURNED
}

/*
 * One order line holding the product, quantity, unit price and discount.
 */
package com.example.distroflow.domain.model

import java.math.BigDecimal

data class OrderItem(
    val productId: String,
    val qty: Int,
    val unitPrice: BigDecimal,
    val discount: BigDecimal = BigDecimal.ZERO,
    val productName: String? = null
) {
    /**
     * Computed on each read, so qty 3 at 2.50 less a 1.00 discount gives 6.50.
     */
    val lineTotal: BigDecimal
        get() = unitPrice.multiply(BigDecimal(qty)).subtract(discount)
}

package com.example.distroflow.ui.rep

import java.math.BigDecimal

/**
 * File-private. The amount is a BigDecimal so summed prices keep exact decimals without
 * floating-point rounding.
 */
private data class CartTotals(
    val totalItems: Int,
    val totalAmount: BigDecimal
)

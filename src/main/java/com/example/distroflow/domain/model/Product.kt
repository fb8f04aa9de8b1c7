/*
 * Immutable product record holding pricing, tax, stock and audit fields; only id, sku, name,
 * description and unitPrice have no defaults.
 */
package com.example.distroflow.domain.model

import java.math.BigDecimal
import java.time.Instant

/**
 * Both categoryId and category are present; categoryId defaults to null and category to an empty
 * string.
 */
data class Product(
    val id: String,
    val sku: String,
    val name: String,
    val description: String,
    val categoryId: String? = null,
    val category: String = "",
    val unitPrice: BigDecimal,
    val imageUrl: String = "",
    val taxRate: BigDecimal? = null,
    val uom: String? = null,
    val stockQuantity: Int = 0,
    val active: Boolean = true,
    val createdAt: Instant? = null,
    val updatedAt: Instant? = null
)

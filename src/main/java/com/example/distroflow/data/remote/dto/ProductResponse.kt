/*
 * Holds one product parsed from JSON, with snake_case keys mapped by @Json names. Price and tax
 * rate arrive as strings and status and active as integers. Every field except id, sku and name
 * may be null.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

data class ProductResponse(
    val id: Long,
    val sku: String,
    val name: String,
    val description: String?,

    @Json(name = "category_id")
    val categoryId: Long?,

    val category: ProductCategoryResponse?,

    val price: String?,

    @Json(name = "tax_rate")
    val taxRate: String?,

    val uom: String?,

    @Json(name = "stock_quantity")
    val stockQuantity: Int?,

    @Json(name = "status")
    val status: Int?,

    @Json(name = "active")
    val active: Int?,

    @Json(name = "image_url")
    val imageUrl: String?,

    @Json(name = "created_at")
    val createdAt: String?,

    @Json(name = "updated_at")
    val updatedAt: String?
)

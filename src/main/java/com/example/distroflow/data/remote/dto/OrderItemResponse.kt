/*
 * Mirrors the fields of OrderItemDto but makes every one nullable with a null default. It also
 * adds an id and a nested OrderProductResponse for the product.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OrderItemResponse(
    @Json(name = "id") val id: Int? = null,
    @Json(name = "product_id") val productId: Int? = null,
    @Json(name = "product") val product: OrderProductResponse? = null,
    @Json(name = "qty") val qty: Int? = null,
    @Json(name = "unit_price") val unitPrice: Double? = null,
    @Json(name = "discount") val discount: Double? = null
)

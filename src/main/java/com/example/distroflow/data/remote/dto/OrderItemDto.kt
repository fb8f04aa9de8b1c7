/*
 * Describes one order line, where product id, quantity and unit price are required and discount
 * defaults to 0.0 when omitted.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OrderItemDto(
    @Json(name = "product_id") val productId: Int,
    @Json(name = "qty") val qty: Int,
    @Json(name = "unit_price") val unitPrice: Double,
    @Json(name = "discount") val discount: Double = 0.0
)

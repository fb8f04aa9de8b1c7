/*
 * Order creation body for Moshi: a dealer id, a required item list and optional notes, with status
 * defaulting to "draft" when the caller gives none.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateOrderRequest(
    @Json(name = "dealer_id") val dealerId: Int,
    @Json(name = "status") val status: String = "draft",
    @Json(name = "items") val items: List<OrderItemDto>,
    @Json(name = "notes") val notes: String? = null
)

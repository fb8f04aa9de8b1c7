package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * Orders under the "data" key.
 */
data class OrderListResponse(
    @Json(name = "data") val data: List<OrderResponse>? = null
)

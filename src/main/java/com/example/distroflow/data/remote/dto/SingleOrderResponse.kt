/*
 * Wraps one order under the JSON key "data", which may be absent.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SingleOrderResponse(
    @Json(name = "data") val data: OrderResponse? = null
)

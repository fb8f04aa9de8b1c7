/*
 * Holds a dealer name and address, both nullable with null defaults, so either may be absent.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OrderDealerResponse(
    @Json(name = "name") val name: String? = null,
    @Json(name = "address") val address: String? = null
)

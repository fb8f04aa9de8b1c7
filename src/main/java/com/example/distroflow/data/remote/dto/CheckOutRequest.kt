/*
 * Check-out request body serialized by Moshi, holding only lat and lng, with no photo field.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CheckOutRequest(
    @Json(name = "lat") val lat: Double,
    @Json(name = "lng") val lng: Double
)

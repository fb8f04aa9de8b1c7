/*
 * Check-in request body serialized by Moshi: the location as lat and lng, plus an optional photo
 * string that defaults to null.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CheckInRequest(
    @Json(name = "lat") val lat: Double,
    @Json(name = "lng") val lng: Double,
    @Json(name = "photo") val photo: String? = null
)

/*
 * Request body for starting a visit at a dealer, with a latitude, a longitude and optional notes.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StartVisitRequest(
    @Json(name="dealer_id") val dealerId: Int,
    @Json(name="lat") val lat: Double,
    @Json(name="lng") val lng: Double,
    @Json(name="notes") val notes: String? = null
)

package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * Fixes sent in one upload.
 */
data class LocationBatchRequest(
    @Json(name = "locations") val locations: List<LocationPoint>
)

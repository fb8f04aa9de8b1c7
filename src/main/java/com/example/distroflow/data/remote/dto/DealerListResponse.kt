package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * Dealers under the "data" key.
 */
data class DealerListResponse(
    @Json(name = "data") val data: List<DealerDto>? = null
)

package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * A visit under the "data" key.
 */
data class VisitResponse(
    @Json(name = "data") val data: VisitLogResponse? = null
)

/*
 * Moshi wrapper that carries a single dealer under the data key.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DealerResponse(
    @Json(name = "data") val data: DealerDto
)

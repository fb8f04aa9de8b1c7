/*
 * Moshi-parsed response holding a message string and the affected dealer under the data key.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DealerAssignmentResponse(
    @Json(name = "message") val message: String,
    @Json(name = "data") val data: DealerDto
)

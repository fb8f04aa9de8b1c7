/*
 * Request body with one required reason string, written by a Moshi-generated adapter.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RejectOrderRequest(
    @Json(name = "reason") val reason: String
)

/*
 * Request body whose only field, status, defaults to "submitted" when built without arguments.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubmitOrderRequest(
    @Json(name = "status") val status: String = "submitted"
)

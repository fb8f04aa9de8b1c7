/*
 * Moshi unassign body whose user_ids list is nullable and defaults to null, unlike the assign
 * request.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DealerUnassignRequest(
    @Json(name = "user_ids") val userIds: List<Int>? = null
)

/*
 * Moshi request body listing the user ids to assign to a dealer, sent under user_ids.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DealerAssignRequest(
    @Json(name = "user_ids") val userIds: List<Int>
)

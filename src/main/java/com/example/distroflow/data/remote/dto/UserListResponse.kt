package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * Users under the "data" key.
 */
data class UserListResponse(
    @Json(name = "data") val data: List<UserResponse>
)

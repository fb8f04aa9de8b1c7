/*
 * Bundles email, password and an optional device name, serialized under the device_name key.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

data class LoginRequest(
    val email: String,
    val password: String,
    @Json(name = "device_name") val deviceName: String? = null
)

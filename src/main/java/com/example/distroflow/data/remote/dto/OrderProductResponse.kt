/*
 * Holds only a nullable product name, which defaults to null when the key is missing.
 */
package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OrderProductResponse(
    @Json(name = "name") val name: String? = null
)

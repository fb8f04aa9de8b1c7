package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * Category nested in a product.
 */
data class ProductCategoryResponse(
    @Json(name = "name") val name: String? = null
)

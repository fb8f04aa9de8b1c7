package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * One page of products with its paging meta.
 */
data class ProductListResponse(
    @Json(name = "data") val data: List<ProductResponse>,
    @Json(name = "meta") val meta: PageMeta? = null
)

package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * Paging figures of a list response.
 */
data class PageMeta(
    @Json(name = "current_page") val currentPage: Int? = null,
    @Json(name = "last_page") val lastPage: Int? = null
)

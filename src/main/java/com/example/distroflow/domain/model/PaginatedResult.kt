/*
 * Wraps one page of items with its page number and a last-page flag.
 */
package com.example.distroflow.domain.model

data class PaginatedResult<T>(
    val items: List<T>,
    val page: Int,
    val isLastPage: Boolean
)

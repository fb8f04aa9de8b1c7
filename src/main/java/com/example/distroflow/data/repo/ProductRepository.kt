/*
 * Loads products one page at a time, optionally narrowed by a search query, and returns them with
 * paging details.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.PaginatedResult
import com.example.distroflow.domain.model.Product

interface ProductRepository {
    suspend fun getProducts(page: Int, perPage: Int, query: String? = null): PaginatedResult<Product>
}

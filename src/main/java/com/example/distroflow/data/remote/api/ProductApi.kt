/*
 * Retrofit endpoint for one page of the product catalogue.
 */
package com.example.distroflow.data.remote.api

import com.example.distroflow.data.remote.dto.ProductListResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface ProductApi {
    /**
     * page and per_page are always sent; q is left out when null.
     */
    @GET("products")
    suspend fun getProducts(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("q") query: String? = null
    ): ProductListResponse
}

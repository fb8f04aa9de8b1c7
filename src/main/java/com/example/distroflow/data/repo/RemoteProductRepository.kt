/*
 * Fetches one page of products from the server and maps each response item to a domain Product.
 * The constructor builds one client chain from the auth DataStore, through the interceptor and
 * OkHttp client, to the Retrofit-created ProductApi. getProducts runs on the IO dispatcher and
 * works out the page number and last-page flag from the response meta.
 */
package com.example.distroflow.data.repo

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

import com.example.distroflow.data.local.getAuthDataStore
import com.example.distroflow.data.remote.AuthInterceptor
import com.example.distroflow.data.remote.NetworkModule
import com.example.distroflow.data.remote.api.ProductApi
import com.example.distroflow.data.remote.dto.ProductResponse
import com.example.distroflow.domain.model.PaginatedResult
import com.example.distroflow.domain.model.Product
import com.squareup.moshi.Moshi

import java.math.BigDecimal
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import retrofit2.HttpException
import retrofit2.Retrofit

/**
 * Remote repository using Retrofit + OkHttp; requests are authorised through AuthInterceptor.
 * The stored access token is cleared when the server answers 401.
 */
class RemoteProductRepository(
    private val applicationContext: Context
) : ProductRepository {

    private val dataStore = applicationContext.getAuthDataStore()
    private val moshi = NetworkModule.moshi()

    private val authInterceptor = AuthInterceptor(dataStore)
    /**
     * Each property uses the one built just before it, so these four lines must stay in this
     * order.
     */
    private val okHttpClient = NetworkModule.okHttpClient(dataStore, authInterceptor)
    private val retrofit = NetworkModule.retrofit(okHttpClient, moshi)
    private val productApi = retrofit.create(ProductApi::class.java)

    override suspend fun getProducts(page: Int, perPage: Int, query: String?): PaginatedResult<Product> =
        withContext(Dispatchers.IO) {
            try {
                val response = productApi.getProducts(page = page, perPage = perPage, query = query)
                // When meta is missing, the requested page is used and lastPage equals it, so the
                // result is marked as the last page. For example, meta currentPage 2 and lastPage
                // 5 gives hasMore true.
                val currentPage = response.meta?.currentPage ?: page
                val lastPage = response.meta?.lastPage ?: currentPage
                val hasMore = currentPage < lastPage
                val products = response.data.map { it.toDomainProduct() }

                PaginatedResult(
                    items = products,
                    page = currentPage,
                    isLastPage = !hasMore
                )
            } catch (httpEx: HttpException) {
                // Only a 401 touches the DataStore; every other HTTP status is rethrown without
                // changes.
                if (httpEx.code() == 401) {
                    // Clear stored token when unauthorized
                    dataStore.edit { prefs -> prefs.remove(AuthInterceptor.ACCESS_TOKEN_KEY) }
                }
                // The token is removed first and the exception is then rethrown, so callers still
                // see the failure.
                throw httpEx
            }
            // other exceptions propagate naturally
        }

    /** DTO -> domain mapping helper */
    private fun ProductResponse.toDomainProduct(): Product {
        // A missing or non-numeric price becomes zero, but a bad tax rate stays null.
        val priceBd = price?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        val tax = taxRate?.toBigDecimalOrNull()
        // A non-null active wins over status, and any nonzero value counts as active. When both
        // are null, the product is treated as active.
        val isActive = when {
            active != null -> active != 0
            status != null -> status != 0
            else -> true
        }

        // A missing or malformed ISO-8601 timestamp gives null, so it does not make the whole
        // mapping fail.
        fun parseIsoInstant(v: String?): Instant? = v?.let { runCatching { Instant.parse(it) }.getOrNull() }



        // A missing description, category name or image URL becomes an empty string, and a missing
        // stock count becomes 0.
        return Product(
            id = this.id.toString(),
            sku = this.sku,
            name = this.name,
            description = this.description ?: "",
            categoryId = this.categoryId?.toString(),
            category = this.category?.name ?: "",
            unitPrice = priceBd,
            imageUrl = this.imageUrl ?: "",
            taxRate = tax,
            uom = this.uom,
            stockQuantity = this.stockQuantity ?: 0,
            active = isActive,
            createdAt = parseIsoInstant(this.createdAt),
            updatedAt = parseIsoInstant(this.updatedAt)
        )
    }

    /** Parses the string with the BigDecimal constructor, null when it is not a valid number. */
    private fun String.toBigDecimalOrNull(): BigDecimal? = runCatching { BigDecimal(this) }.getOrNull()
}

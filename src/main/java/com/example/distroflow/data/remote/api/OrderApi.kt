/*
 * Retrofit endpoints for creating, listing and fetching orders.
 */
package com.example.distroflow.data.remote.api

import com.example.distroflow.data.remote.dto.CreateOrderRequest
import com.example.distroflow.data.remote.dto.OrderListResponse
import com.example.distroflow.data.remote.dto.OrderResponse
import com.example.distroflow.data.remote.dto.SingleOrderResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface OrderApi {
    /**
     * Creation decodes straight into OrderResponse, while the single-order read uses a separate
     * SingleOrderResponse type.
     */
    @POST("orders")
    suspend fun createOrder(@Body request: CreateOrderRequest): OrderResponse

    /**
     * A null dealerId leaves the dealer_id parameter off the request.
     */
    @GET("orders")
    suspend fun getOrders(@Query("dealer_id") dealerId: Int? = null): OrderListResponse

    @GET("orders/{id}")
    suspend fun getOrder(@Path("id") id: Int): SingleOrderResponse
}

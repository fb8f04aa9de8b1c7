/*
 * Implements OrderRepository by calling a REST order API through Retrofit and converting between
 * domain Order objects and the API's DTOs. Construction wires a DataStore, an interceptor, an
 * OkHttp client and Retrofit into a fixed chain, and each method then runs its request on
 * Dispatchers.IO. Outgoing orders have their string IDs parsed to Int and their status reduced to
 * "submitted" or "draft". Incoming responses pass through mapToOrder, which fills each missing
 * field with a default. HTTP errors are logged with their response body and then rethrown,
 * wrapped, or (for a single-order 404) turned into null.
 */
package com.example.distroflow.data.repo

import android.content.Context
import android.util.Log

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.example.distroflow.data.local.getAuthDataStore
import com.example.distroflow.data.remote.AuthInterceptor
import com.example.distroflow.data.remote.NetworkModule
import com.example.distroflow.data.remote.api.OrderApi
import com.example.distroflow.data.remote.dto.CreateOrderRequest
import com.example.distroflow.data.remote.dto.OrderItemDto
import com.example.distroflow.data.remote.dto.OrderResponse
import com.example.distroflow.domain.model.Order
import com.example.distroflow.domain.model.OrderItem
import com.example.distroflow.domain.model.OrderStatus

import java.math.BigDecimal
import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Interceptor

/**
 * Remote implementation of OrderRepository using REST API.
 * Loads auth token from DataStore via AuthInterceptor.
 */
class RemoteOrderRepository(
    private val applicationContext: Context
) : OrderRepository {
    
    /**
     * Property initializers run top to bottom, so this chain must keep its order: the DataStore
     * feeds the interceptor, both feed the OkHttp client, and the client and the Moshi instance
     * feed Retrofit.
     */
    private val dataStore: DataStore<Preferences> = applicationContext.getAuthDataStore()
    private val moshi = NetworkModule.moshi()
    private val authInterceptor: Interceptor = AuthInterceptor(dataStore)
    private val okHttpClient = NetworkModule.okHttpClient(dataStore, authInterceptor)
    private val retrofit = NetworkModule.retrofit(okHttpClient, moshi)
    
    /**
     * Retrofit generates the OrderApi implementation here, so each RemoteOrderRepository instance
     * builds its own client stack.
     */
    private val orderApi: OrderApi = retrofit.create(OrderApi::class.java)
    
    companion object {
        private const val TAG = "RemoteOrderRepository"
    }
    
    /**
     * Sends the order and returns nothing. The server's id and code are only logged, so a caller
     * that needs them has to fetch the order again.
     */
    override suspend fun createOrder(order: Order) {
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Creating order for dealer ${order.dealerId} with ${order.items.size} items")
                
                // Convert domain Order to CreateOrderRequest
                val dealerIdInt = order.dealerId.toIntOrNull()
                    ?: run {
                        // The exception is thrown inside the try, so the generic catch below logs
                        // it a second time before rethrowing it unchanged.
                        Log.e(TAG, "Invalid dealer ID format: ${order.dealerId}")
                        throw IllegalArgumentException("Invalid dealer ID format")
                    }
                
                // map stops at the first product ID that is not an Int, so one bad item aborts the
                // whole order before any request is sent.
                val items = order.items.map { item ->
                    val productIdInt = item.productId.toIntOrNull()
                        ?: run {
                            Log.e(TAG, "Invalid product ID format: ${item.productId}")
                            throw IllegalArgumentException("Invalid product ID format")
                        }
                    
                    OrderItemDto(
                        productId = productIdInt,
                        qty = item.qty,
                        unitPrice = item.unitPrice.toDouble(),
                        discount = item.discount.toDouble()
                    )
                }
                
                // Map status to backend format
                val status = when (order.status) {
                    // Every other status, including APPROVED or REJECTED, is sent as "draft".
                    OrderStatus.SUBMITTED -> "submitted"
                    else -> "draft"
                }
                
                // order.notes is sent here, but mapToOrder never reads notes back, so orders
                // fetched through this class carry null notes.
                val request = CreateOrderRequest(
                    dealerId = dealerIdInt,
                    status = status,
                    items = items,
                    notes = order.notes
                )
                
                Log.d(TAG, "Order request: dealer=$dealerIdInt, items=${items.size}, status=${request.status}")
                
                // Send to backend
                val response = orderApi.createOrder(request)
                
                Log.d(TAG, "Order created successfully: id=${response.id}, code=${response.code}, status=${response.status}")
            } catch (e: retrofit2.HttpException) {
                // errorBody().string() consumes the body, which OkHttp lets you read only once, so
                // it is captured here for both the log and the message.
                val errorBody = e.response()?.errorBody()?.string()
                Log.e(TAG, "HTTP error creating order (${e.code()}): $errorBody", e)
                // An exception thrown from one catch clause is not caught by the next one, so this
                // wrapped Exception reaches the caller without the second log line. Only the
                // status code and body text survive, not the HttpException type.
                throw Exception("Failed to create order (HTTP ${e.code()}): ${errorBody ?: e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "Error creating order", e)
                throw e
            }
        }
    }
    
    /**
     * Returns an empty list when the response has no data field. userId appears only in log lines,
     * and getOrders is called with no arguments.
     */
    override suspend fun getOrdersForUser(userId: String): List<Order> {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Fetching orders for user: $userId")
                val response = orderApi.getOrders()
                
                // A timestamp that Instant.parse rejects throws inside mapToOrder, and the catch
                // below rethrows it, so the caller sees the failure.
                val orders = response.data?.map { mapToOrder(it) } ?: emptyList()
                
                Log.d(TAG, "Fetched ${orders.size} orders for user $userId")
                orders
            } catch (e: retrofit2.HttpException) {
                val errorBody = e.response()?.errorBody()?.string()
                Log.e(TAG, "HTTP error fetching orders (${e.code()}): $errorBody", e)
                // Failures are rethrown, so callers can tell a failed fetch from a user with no
                // orders.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching orders", e)
                throw e
            }
        }
    }
    
    /**
     * A dealerId that is not an Int, such as "D-7", yields an empty list without a network call,
     * whereas createOrder throws for the same kind of input.
     */
    override suspend fun getOrdersForDealer(dealerId: String): List<Order> {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Fetching orders for dealer: $dealerId")
                val dealerIdInt = dealerId.toIntOrNull()
                    ?: run {
                        Log.e(TAG, "Invalid dealer ID format: $dealerId")
                        return@withContext emptyList()
                    }
                
                // Unlike getOrdersForUser, this passes the dealer filter to the server as an Int.
                val response = orderApi.getOrders(dealerId = dealerIdInt)
                
                val orders = response.data?.map { mapToOrder(it) } ?: emptyList()
                
                Log.d(TAG, "Fetched ${orders.size} orders for dealer $dealerId")
                orders
            } catch (e: retrofit2.HttpException) {
                val errorBody = e.response()?.errorBody()?.string()
                Log.e(TAG, "HTTP error fetching dealer orders (${e.code()}): $errorBody", e)
                // HTTP failures propagate, so an error is not mistaken for a dealer with no
                // orders.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching dealer orders", e)
                throw e
            }
        }
    }
    
    /**
     * Returns null in three cases: an id that is not an Int, a response with no data, or HTTP 404.
     * For example, "abc" gives null, while a 500 response throws.
     */
    override suspend fun getOrder(id: String): Order? {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Fetching order: $id")
                val orderIdInt = id.toIntOrNull()
                    ?: run {
                        Log.e(TAG, "Invalid order ID format: $id")
                        return@withContext null
                    }
                
                val response = orderApi.getOrder(orderIdInt)
                val payload = response.data
                    ?: run {
                        Log.e(TAG, "Order response had no data payload")
                        // A successful response without a data payload is treated the same as a
                        // missing order.
                        return@withContext null
                    }
                
                val order = mapToOrder(payload)
                Log.d(TAG, "Fetched order $id: status=${order.status}")
                order
            } catch (e: retrofit2.HttpException) {
                val errorBody = e.response()?.errorBody()?.string()
                Log.e(TAG, "HTTP error fetching order (${e.code()}): $errorBody", e)
                // Only "not found" means there is no such order; other failures are rethrown.
                if (e.code() == 404) null else throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching order", e)
                throw e
            }
        }
    }
    
    /**
     * Maps OrderResponse to domain Order model.
     * Handles ISO8601 to Instant conversion for created_at/updated_at.
     */
    private fun mapToOrder(response: OrderResponse): Order {
        // Convert numeric IDs to strings
        val orderId = response.id?.toString() ?: "0"
        val orderCode = response.code ?: "ORD-UNKNOWN"
        val dealerId = response.dealerId?.toString() ?: "0"
        // The creator ID prefers the flat creatorUserId field and falls back to the nested creator
        // object. "0", like the other ID defaults above, stands in for a value the response left
        // out.
        val creatorId = response.creatorUserId?.toString() ?: response.creator?.id?.toString() ?: "0"
        
        // Map dealer and creator info
        val dealerName = response.dealer?.name
        val dealerAddress = response.dealer?.address
        val creatorName = response.creator?.name
        
        // Map order items
        val items = response.items?.map { itemDto ->
            val productId = itemDto.productId?.toString() ?: "0"
            // Missing item fields become zero instead of failing, so an item with no qty maps to
            // qty 0.
            val qty = itemDto.qty ?: 0
            // BigDecimal.valueOf goes through Double.toString, so 12.5 becomes 12.5 with scale 1
            // and a missing price becomes 0.0, not the long binary expansion that new
            // BigDecimal(double) would give.
            val unitPrice = BigDecimal.valueOf(itemDto.unitPrice ?: 0.0)
            val discount = BigDecimal.valueOf(itemDto.discount ?: 0.0)
            
            OrderItem(
                productId = productId,
                qty = qty,
                unitPrice = unitPrice,
                discount = discount,
                productName = itemDto.product?.name
            )
        } ?: emptyList()
        
        // Map monetary values
        val subtotal = BigDecimal.valueOf(response.subtotal ?: 0.0)
        // The totals are copied as the server sent them; none is recomputed from the items here.
        val taxTotal = BigDecimal.valueOf(response.taxTotal ?: 0.0)
        val discountTotal = BigDecimal.valueOf(response.discountTotal ?: 0.0)
        val grandTotal = BigDecimal.valueOf(response.grandTotal ?: 0.0)
        
        // Map status
        val status = when (response.status) {
            "draft" -> OrderStatus.DRAFT
            "submitted" -> OrderStatus.SUBMITTED
            "approved" -> OrderStatus.APPROVED
            "rejected" -> OrderStatus.REJECTED
            "fulfilled" -> OrderStatus.FULFILLED
            "returned" -> OrderStatus.RETURNED
            else -> OrderStatus.DRAFT
        }
        
        // Convert optional user IDs to strings
        val approvedBy = response.approvedBy?.toString()
        
        // Parse timestamps
        val approvedAt = response.approvedAt?.let { Instant.parse(it) }
        // Instant.parse throws DateTimeParseException for text not in ISO instant form, and that
        // exception leaves mapToOrder and is rethrown by whichever fetch method called it. A
        // missing createdAt becomes the current time, so mapping the same response twice gives
        // different values.
        val createdAt = response.createdAt?.let { Instant.parse(it) } ?: Instant.now()
        val updatedAt = response.updatedAt?.let { Instant.parse(it) }
        
        // status has already fallen back to DRAFT for any null or unrecognised value, so a
        // response status of "cancelled" produces a DRAFT order.
        return Order(
            id = orderId,
            code = orderCode,
            dealerId = dealerId,
            creatorUserId = creatorId,
            dealerName = dealerName,
            dealerAddress = dealerAddress,
            creatorName = creatorName,
            items = items,
            subtotal = subtotal,
            taxTotal = taxTotal,
            discountTotal = discountTotal,
            grandTotal = grandTotal,
            status = status,
            notes = null,
            approvedBy = approvedBy,
            approvedAt = approvedAt,
            rejectedReason = response.rejectedReason,
            createdAt = createdAt,
            updatedAt = updatedAt
        )
    }
}

package com.example.distroflow.data.remote.dto

import com.squareup.moshi.Json

/**
 * An order as the backend returns it; every field may be absent.
 */
data class OrderResponse(
    @Json(name = "id") val id: Int? = null,
    @Json(name = "code") val code: String? = null,
    @Json(name = "dealer_id") val dealerId: Int? = null,
    @Json(name = "creator_user_id") val creatorUserId: Int? = null,
    @Json(name = "creator") val creator: UserResponse? = null,
    @Json(name = "dealer") val dealer: OrderDealerResponse? = null,
    @Json(name = "items") val items: List<OrderItemResponse>? = null,
    @Json(name = "subtotal") val subtotal: Double? = null,
    @Json(name = "tax_total") val taxTotal: Double? = null,
    @Json(name = "discount_total") val discountTotal: Double? = null,
    @Json(name = "grand_total") val grandTotal: Double? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "approved_by") val approvedBy: Int? = null,
    @Json(name = "approved_at") val approvedAt: String? = null,
    @Json(name = "rejected_reason") val rejectedReason: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "updated_at") val updatedAt: String? = null
)

/*
 * Immutable message addressed to several recipient rep ids, with deliveredAt null by default.
 */
package com.example.distroflow.domain.model

import java.util.Date

data class PushMessage(
    val id: String,
    val senderId: String,
    val recipientRepIds: List<String>,
    val body: String,
    val createdAt: Date,
    val deliveredAt: Date? = null
)

/*
 * The five states a ReturnRequest's status can take.
 */
package com.example.distroflow.domain.model

enum class ReturnStatus {
    DRAFT,
    SUBMITTED,
    APPROVED,
    REJECTED,
    RECEIVED
}

/*
 * Declares creating a return request and listing the return requests for one user.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.ReturnRequest

interface ReturnRepository {
    suspend fun createReturn(returnRequest: ReturnRequest)
    suspend fun getReturnsForUser(userId: String): List<ReturnRequest>
}

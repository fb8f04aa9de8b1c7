package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.Dealer

/**
 * Contract for all dealer-related data operations.
 */
interface DealerRepository {

    /**
     * Get all dealers.
     */
    suspend fun getAllDealers(): List<Dealer>

    /**
     * Get dealers assigned to a specific user (rep/distributor).
     * If [userId] is null, returns all dealers.
     */
    suspend fun getDealersForUser(userId: Int? = null): List<Dealer>

    /**
     * Get a single dealer by ID.
     */
    suspend fun getDealer(dealerId: Int): Dealer

    /**
     * Assign a dealer to one or more users.
     */
    suspend fun assignDealerToUsers(dealerId: Int, userIds: List<Int>): Dealer

    /**
     * Remove user assignments from a dealer.
     * If [userIds] is null, removes all assignments.
     */
    suspend fun unassignDealerFromUsers(dealerId: Int, userIds: List<Int>? = null): Dealer
}

package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.LatLngSample

import kotlinx.coroutines.flow.Flow

/**
 * User ids are Int here, unlike the String ids elsewhere. Implementations that do not override the
 * lookup always return null.
 */
interface LocationRepository {
    /**
     * Streams location updates for the current device/user. The returned Flow should emit values
     * as new samples are available.
     */
    fun getLiveLocation(): Flow<LatLngSample>

    /**
     * Optionally fetch the last reported location for a user id. Default: null.
     */
    suspend fun getLatestLocationForUser(userId: Int): LatLngSample? = null
}

/*
 * Produces simulated positions in two ways: a cold flow that random-walks from a fixed start
 * point, and a one-shot lookup that returns a random point near the same start.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.LatLngSample
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.util.Date
import kotlin.random.Random

/**
 * Simulates GPS updates around a fixed start point.
 */
object FakeLocationRepository : LocationRepository {

    private const val START_LAT = 34.0522
    private const val START_LNG = -118.2437

    /**
     * Each collector starts its own walk at the start point. Every 5000 ms the position drifts by
     * less than 0.001 degrees on each axis, and the loop ends only when collection is cancelled.
     */
    override fun getLiveLocation(): Flow<LatLngSample> = flow {
        var lat = START_LAT
        var lng = START_LNG
        while (true) {
            lat += Random.nextDouble(-0.001, 0.001)
            lng += Random.nextDouble(-0.001, 0.001)
            emit(LatLngSample(lat, lng, Date()))
            delay(5000)
        }
    }

    /**
     * Each call draws a fresh point within 0.01 degrees of the start on each axis and never
     * returns null.
     */
    override suspend fun getLatestLocationForUser(userId: Int): LatLngSample? {
        // Return a random location near the start point
        return LatLngSample(
            lat = START_LAT + Random.nextDouble(-0.01, 0.01),
            lng = START_LNG + Random.nextDouble(-0.01, 0.01),
            timestamp = Date()
        )
    }
}

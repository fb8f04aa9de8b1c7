/*
 * Pairs one lat/lng position with its java.util.Date timestamp, held immutable.
 */
package com.example.distroflow.domain.model

import java.util.Date

data class LatLngSample(
    val lat: Double,
    val lng: Double,
    val timestamp: Date
)

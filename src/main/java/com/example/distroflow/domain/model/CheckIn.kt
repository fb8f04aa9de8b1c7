/*
 * Records one check-in as a string id, a rep id, a Date and a lat/lng position.
 */
package com.example.distroflow.domain.model

import java.util.Date

data class CheckIn(
    val id: String,
    val repId: String,
    val timestamp: Date,
    val lat: Double,
    val lng: Double
)

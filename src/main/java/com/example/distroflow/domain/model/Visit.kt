/*
 * Records one rep's visit to a dealer: timing, start and end positions, notes, photos, outcome and
 * GPS samples.
 */
package com.example.distroflow.domain.model

import java.util.Date

/**
 * Only the ids and startedAt are required; other fields default to null or empty, and outcome
 * defaults to IN_PROGRESS.
 */
data class Visit(
    val id: String,
    val repId: String,
    val dealerId: String,
    val startedAt: Date,
    val endedAt: Date? = null,
    val startLat: Double? = null,
    val startLng: Double? = null,
    val endLat: Double? = null,
    val endLng: Double? = null,
    val durationMinutes: Int? = null,
    val notes: String? = null,
    val photos: List<String> = emptyList(),
    val outcome: VisitOutcome = VisitOutcome.IN_PROGRESS,
    val dealerName: String? = null,
    val dealer: Dealer? = null,
    // GPS breadcrumbs along the path during the visit
    val breadcrumbs: List<LatLngSample> = emptyList()
)

package com.example.distroflow.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One device fix, kept until the upload worker has sent it to the backend.
 */
@Entity(tableName = "locations")
data class LocationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val latitude: Double,
    val longitude: Double,
    val recordedAt: Long,
    val speed: Float? = null,
    val batteryPercent: Int? = null,
    val accuracyMeters: Float? = null,
    val source: String? = null,
    val isUploaded: Boolean = false
)

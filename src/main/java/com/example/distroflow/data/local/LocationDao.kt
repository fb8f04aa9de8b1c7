/*
 * Reads and writes the locations table for the upload cycle: insert each fix, read unsent ones in
 * batches, flag them sent, then prune old sent rows.
 */
package com.example.distroflow.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.example.distroflow.data.local.entity.LocationEntity

@Dao
interface LocationDao {
    @Insert
    suspend fun insert(location: LocationEntity): Long

    /**
     * Oldest first, with id breaking ties between fixes that share a timestamp.
     */
    @Query("SELECT * FROM locations WHERE isUploaded = 0 ORDER BY recordedAt, id LIMIT :limit")
    suspend fun getUnuploadedLocations(limit: Int): List<LocationEntity>

    @Query("UPDATE locations SET isUploaded = 1 WHERE id IN (:ids)")
    suspend fun markAsUploaded(ids: List<Long>)

    /**
     * Unsent rows are never deleted, however old.
     */
    @Query("DELETE FROM locations WHERE isUploaded = 1 AND recordedAt < :cutoff")
    suspend fun deleteOldUploadedLocations(cutoff: Long)

    @Query("SELECT COUNT(*) FROM locations WHERE isUploaded = 0")
    suspend fun getUnuploadedCount(): Int
}

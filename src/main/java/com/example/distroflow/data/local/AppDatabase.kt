/*
 * Room database holding only the locations table, handed out as one lazily built instance per
 * process.
 */
package com.example.distroflow.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.distroflow.data.local.entity.LocationEntity

@Database(entities = [LocationEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun locationDao(): LocationDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // A second null check inside the lock stops two threads that both saw null from
                // each building a database; using applicationContext avoids keeping an Activity
                // alive.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "distroflow.db")
                    .build().also { instance = it }
            }
    }
}

/*
 * Room database holding only the history table, with one lazily built instance per process.
 */
package com.ralmelin.qrtools.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [HistoryEntity::class], version = 1, exportSchema = false)
abstract class QRDatabase : RoomDatabase() {

    abstract fun historyDao(): HistoryDao

    companion object {
        /**
         * Volatile, so a thread outside the lock sees the instance once another thread has stored
         * it.
         */
        @Volatile
        private var instance: QRDatabase? = null

        /** One database per process, opened on the application context. */
        fun getInstance(context: Context): QRDatabase = instance ?: synchronized(this) {
            // The second check inside the lock stops two threads that both saw null from building
            // two databases.
            instance ?: Room.databaseBuilder(context.applicationContext, QRDatabase::class.java, "qr_history.db")
                .build()
                .also { instance = it }
        }
    }
}

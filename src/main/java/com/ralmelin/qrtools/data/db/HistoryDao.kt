/*
 * Room queries over the history table. The list queries return Flows that emit again whenever the
 * table changes, and the suspend calls write single rows or wipe the table.
 */
package com.ralmelin.qrtools.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** Every list comes newest first. */
@Dao
interface HistoryDao {
    @Query("SELECT * FROM history ORDER BY id DESC")
    fun getAll(): Flow<List<HistoryEntity>>

    @Query("SELECT * FROM history WHERE isScanned = 1 ORDER BY id DESC")
    fun getScanned(): Flow<List<HistoryEntity>>

    @Query("SELECT * FROM history WHERE isScanned = 0 ORDER BY id DESC")
    fun getCreated(): Flow<List<HistoryEntity>>

    @Query("SELECT * FROM history WHERE isFavorite = 1 ORDER BY id DESC")
    fun getFavorites(): Flow<List<HistoryEntity>>

    /**
     * Matches a substring of either the title or the raw content. An empty query matches every
     * row, and a % or _ typed by the user acts as a LIKE wildcard.
     */
    @Query("SELECT * FROM history WHERE title LIKE '%' || :query || '%' OR rawContent LIKE '%' || :query || '%' ORDER BY id DESC")
    fun search(query: String): Flow<List<HistoryEntity>>

    /**
     * Returns the new row's generated id.
     */
    @Insert
    suspend fun insert(item: HistoryEntity): Long

    @Update
    suspend fun update(item: HistoryEntity)

    @Delete
    suspend fun delete(item: HistoryEntity)

    @Query("DELETE FROM history")
    suspend fun clearAll()
}

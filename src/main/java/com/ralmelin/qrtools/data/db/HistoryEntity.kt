package com.ralmelin.qrtools.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ralmelin.qrtools.data.model.QRItemType

/** One scanned or created code; the generated id grows with each insert, so it also orders rows. */
@Entity(tableName = "history")
data class HistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val rawContent: String,
    val type: QRItemType,
    val title: String,
    val subtitle: String,
    val isScanned: Boolean,
    val isFavorite: Boolean = false,
)

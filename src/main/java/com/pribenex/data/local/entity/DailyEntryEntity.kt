package com.pribenex.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * 日常日记实体。
 */
@Serializable
@Entity(tableName = "daily_entries")
data class DailyEntryEntity(
    @PrimaryKey val id: String,

    val userId: String,

    @Contextual
    @ColumnInfo(name = "entry_date")
    val entryDate: LocalDate,

    @ColumnInfo(name = "diary_text")
    val diaryText: String = "",

    val mood: String? = null,

    val city: String? = null,

    val place: String? = null,

    @ColumnInfo(name = "is_trip")
    val isTrip: Boolean = false,

    val project: String? = null,

    val people: String? = null,

    val tags: String = "",

    @Contextual
    @ColumnInfo(name = "created_at")
    val createdAt: Instant = Instant.now(),

    @Contextual
    @ColumnInfo(name = "updated_at")
    val updatedAt: Instant = Instant.now(),

    @Contextual
    @ColumnInfo(name = "deleted_at")
    val deletedAt: Instant? = null,

    @ColumnInfo(name = "sync_state")
    val syncState: String = "pending",
)

package com.pribenex.data.local.entity

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * 日常日记实体。
 */
@Serializable
data class DailyEntryEntity(
    val id: String,

    val userId: String,

    @Contextual
    val entryDate: LocalDate,

    val diaryText: String = "",

    val mood: String? = null,

    val city: String? = null,

    val place: String? = null,

    val isTrip: Boolean = false,

    val project: String? = null,

    val people: String? = null,

    val tags: String = "",

    @Contextual
    val createdAt: Instant = Instant.now(),

    @Contextual
    val updatedAt: Instant = Instant.now(),

    @Contextual
    val deletedAt: Instant? = null,

    val syncState: String = "pending",
)

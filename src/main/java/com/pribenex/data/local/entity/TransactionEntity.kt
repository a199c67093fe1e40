package com.pribenex.data.local.entity

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class TransactionEntity(
    val id: String,
    val userId: String,
    val dailyEntryId: String,
    @Contextual val entryDate: LocalDate,
    @Contextual val occurredAt: Instant,
    val amountMinor: Long,
    val currency: String = "CNY",
    val direction: String,
    val categoryId: String,
    val subcategory: String? = null,
    val paymentMethod: String? = null,
    val reimbursementStatus: String = "none",
    val city: String? = null,
    val place: String? = null,
    val project: String? = null,
    val people: String? = null,
    val tags: String = "",
    val mood: String? = null,
    val note: String = "",
    val isTrip: Boolean = false,
    @Contextual val createdAt: Instant = Instant.now(),
    @Contextual val updatedAt: Instant = Instant.now(),
    @Contextual val deletedAt: Instant? = null,
    val syncState: String = "pending",
)

/*
 * Describes one row of the Room table "transactions" that can also be encoded with
 * kotlinx.serialization. The LocalDate and Instant fields are marked @Contextual, so whatever
 * encodes or decodes this class must register serializers for those types. Room cannot store these
 * types natively, so they also need type converters.
 */
package com.pribenex.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * createdAt and updatedAt default to Instant.now() each time an instance is built without them,
 * including by copy() calls that omit them. Other omitted fields take fixed defaults: "CNY",
 * "none", "pending", an empty tags string and false for isTrip.
 */
@Serializable
@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey val id: String,
    val userId: String,
    @ColumnInfo(name = "daily_entry_id") val dailyEntryId: String,
    @ColumnInfo(name = "entry_date") @Contextual val entryDate: LocalDate,
    @ColumnInfo(name = "occurred_at") @Contextual val occurredAt: Instant,
    @ColumnInfo(name = "amount_minor") val amountMinor: Long,
    val currency: String = "CNY",
    val direction: String,
    @ColumnInfo(name = "category_id") val categoryId: String,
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
    @ColumnInfo(name = "is_trip") val isTrip: Boolean = false,
    @ColumnInfo(name = "created_at") @Contextual val createdAt: Instant = Instant.now(),
    @ColumnInfo(name = "updated_at") @Contextual val updatedAt: Instant = Instant.now(),
    @ColumnInfo(name = "deleted_at") @Contextual val deletedAt: Instant? = null,
    @ColumnInfo(name = "sync_state") val syncState: String = "pending",
)

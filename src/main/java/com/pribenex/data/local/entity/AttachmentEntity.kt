package com.pribenex.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * A photo attached to a daily entry or a transaction (ownerType "daily_entry" | "transaction").
 * uploadStatus: pending | failed | uploaded.
 */
@Serializable
@Entity(tableName = "attachments")
data class AttachmentEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "user_id") val userId: String,
    @ColumnInfo(name = "owner_type") val ownerType: String,
    @ColumnInfo(name = "owner_id") val ownerId: String,
    @ColumnInfo(name = "storage_path") val storagePath: String? = null,
    @ColumnInfo(name = "thumbnail_storage_path") val thumbnailStoragePath: String? = null,
    @ColumnInfo(name = "local_uri") val localUri: String? = null,
    @ColumnInfo(name = "mime_type") val mimeType: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    @ColumnInfo(name = "upload_status") val uploadStatus: String = "pending",
    @ColumnInfo(name = "fail_reason") val failReason: String? = null,
    @ColumnInfo(name = "sort_order") val sortOrder: Int = 0,
    @ColumnInfo(name = "created_at") @Contextual val createdAt: Instant = Instant.now(),
    @ColumnInfo(name = "updated_at") @Contextual val updatedAt: Instant = Instant.now(),
    @ColumnInfo(name = "deleted_at") @Contextual val deletedAt: Instant? = null,
    @ColumnInfo(name = "sync_state") val syncState: String = "pending",
)

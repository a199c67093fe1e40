/*
 * Reads and writes attachment rows that belong to an owner identified by a type and id pair. Reads
 * skip rows with deleted_at set, while the status updates and the user id rewrite touch rows
 * regardless of it. Rows move to uploaded or failed through markUploaded and markFailed, and
 * findPendingUploads picks up both pending and failed rows oldest first.
 */
package com.pribenex.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pribenex.data.local.entity.AttachmentEntity
import kotlinx.coroutines.flow.Flow
import java.time.Instant

@Dao
interface AttachmentDao {
    @Query("SELECT * FROM attachments WHERE owner_type = :ownerType AND owner_id = :ownerId AND deleted_at IS NULL ORDER BY sort_order ASC, created_at ASC")
    fun observeByOwner(ownerType: String, ownerId: String): Flow<List<AttachmentEntity>>

    /**
     * Sorted by owner_id first so rows for one owner come out together; an empty ownerIds list
     * matches nothing.
     */
    @Query("SELECT * FROM attachments WHERE owner_type = :ownerType AND owner_id IN (:ownerIds) AND deleted_at IS NULL ORDER BY owner_id ASC, sort_order ASC, created_at ASC")
    suspend fun findByOwners(ownerType: String, ownerIds: List<String>): List<AttachmentEntity>

    @Query("SELECT * FROM attachments WHERE upload_status = :uploadStatus AND deleted_at IS NULL ORDER BY created_at ASC")
    suspend fun findByUploadStatus(uploadStatus: String): List<AttachmentEntity>

    @Query("SELECT * FROM attachments WHERE upload_status IN ('pending', 'failed') AND deleted_at IS NULL ORDER BY created_at ASC")
    suspend fun findPendingUploads(): List<AttachmentEntity>

    @Query("SELECT * FROM attachments WHERE deleted_at IS NULL")
    suspend fun getAll(): List<AttachmentEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(attachment: AttachmentEntity)

    /**
     * Also clears fail_reason to an empty string so a row that failed before no longer carries the
     * old reason.
     */
    @Query("UPDATE attachments SET upload_status = 'uploaded', fail_reason = '', storage_path = :storagePath, updated_at = :updatedAt WHERE id = :id")
    suspend fun markUploaded(id: String, storagePath: String, updatedAt: Instant)

    @Query("UPDATE attachments SET upload_status = 'failed', fail_reason = 'upload_failed', updated_at = :updatedAt WHERE id = :id")
    suspend fun markFailed(id: String, updatedAt: Instant)

    @Query("UPDATE attachments SET user_id = :newUserId WHERE user_id = :oldUserId")
    suspend fun migrateUserId(oldUserId: String, newUserId: String): Int
}

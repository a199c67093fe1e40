/*
 * Creates local photo attachment records and later updates their upload state through the
 * attachment DAO. addLocalPhoto stores a new row marked pending, and markUploaded or markFailed
 * then record the result of an upload along with a fresh timestamp.
 */
package com.pribenex.photos

import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.entity.AttachmentEntity
import java.time.Instant
import java.util.UUID

class PhotoAttachmentRepository(
    private val attachmentDao: AttachmentDao
) {
    suspend fun addLocalPhoto(
        userId: String,
        ownerType: String,
        ownerId: String,
        localUri: String,
        mimeType: String? = null
    ): AttachmentEntity {
        // Any other owner type throws IllegalArgumentException before anything is written.
        require(ownerType == "daily_entry" || ownerType == "transaction") {
            "ownerType must be daily_entry or transaction"
        }
        // A single instant fills both timestamps, so a new row has createdAt equal to updatedAt.
        val now = Instant.now()
        val attachment = AttachmentEntity(
            id = UUID.randomUUID().toString(),
            userId = userId,
            ownerType = ownerType,
            ownerId = ownerId,
            localUri = localUri,
            mimeType = mimeType,
            syncState = "pending",
            createdAt = now,
            updatedAt = now
        )
        attachmentDao.upsert(attachment)
        return attachment
    }

    suspend fun markUploaded(id: String, storagePath: String) {
        attachmentDao.markUploaded(id, storagePath, Instant.now())
    }

    suspend fun markFailed(id: String) {
        attachmentDao.markFailed(id, Instant.now())
    }
}

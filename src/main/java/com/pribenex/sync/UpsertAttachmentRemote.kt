/*
 * Serializes attachment metadata and upserts it; nothing is caught, so request errors reach the
 * caller.
 */
package com.pribenex.sync

import com.pribenex.data.local.entity.AttachmentEntity

/**
 * 同步附件元数据到云端（upsert）
 */
suspend fun SupabaseSyncManager.upsertAttachmentRemote(attachment: AttachmentEntity) {
    val api = SupabaseProvider.api
    val json = attachmentToJson(attachment)
    api.upsertAttachment(json)
}

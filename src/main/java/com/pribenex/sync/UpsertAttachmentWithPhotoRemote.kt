/*
 * Same upsert as the metadata-only helper, but the base64 photo goes into the JSON so one request
 * carries both.
 */
package com.pribenex.sync

import com.pribenex.data.local.entity.AttachmentEntity

/**
 * 同步带照片的附件（照片以 base64 放入附件 JSON 一并 upsert）
 */
suspend fun SupabaseSyncManager.upsertAttachmentWithPhotoRemote(attachment: AttachmentEntity, base64Data: String) {
    val api = SupabaseProvider.api
    val json = attachmentToJson(attachment, base64Data)
    api.upsertAttachment(json)
}

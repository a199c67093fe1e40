/*
 * Converts one daily entry to JSON and upserts it; any exception propagates to the caller.
 */
package com.pribenex.sync

import com.pribenex.data.local.entity.DailyEntryEntity

/**
 * 同步单条每日记录到云端（upsert）
 */
suspend fun SupabaseSyncManager.upsertDailyEntryRemote(entry: DailyEntryEntity) {
    val api = SupabaseProvider.api
    val json = entryToJson(entry)
    api.upsertEntry(json)
}

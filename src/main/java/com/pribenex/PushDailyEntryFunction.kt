package com.pribenex

import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.sync.SupabaseSyncManager

/*
 * 把 DailyEntryEntity 交给 SupabaseSyncManager.pushDailyEntry 推送到远端，并返回其结果。
 */
internal class PushDailyEntryFunction(
    private val syncManager: SupabaseSyncManager
) {
    /**
     * It suspends until the push finishes and returns pushDailyEntry's Boolean unchanged.
     */
    suspend operator fun invoke(entry: DailyEntryEntity): Boolean =
        syncManager.pushDailyEntry(entry)
}

/**
 * The daily ledger's push action: a suspend function type whose body is PushDailyEntryFunction.
 */
internal fun syncActionFor(sm: SupabaseSyncManager): suspend (DailyEntryEntity) -> Boolean =
    { entry -> PushDailyEntryFunction(sm)(entry) }

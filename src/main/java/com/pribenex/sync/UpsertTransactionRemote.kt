/*
 * Converts one transaction to JSON and upserts it; unlike the delete helpers, errors are not
 * caught here.
 */
package com.pribenex.sync

import com.pribenex.data.local.entity.TransactionEntity

/**
 * 同步单笔流水到云端（upsert）
 */
suspend fun SupabaseSyncManager.upsertTransactionRemote(transaction: TransactionEntity) {
    val api = SupabaseProvider.api
    val json = transactionToJson(transaction)
    api.upsertTransaction(json)
}

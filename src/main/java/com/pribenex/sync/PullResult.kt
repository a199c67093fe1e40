/*
 * Holds the daily entries, transactions and attachments fetched in one pull, and any list left out
 * defaults to empty.
 */
package com.pribenex.sync

import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity

data class PullResult(
    val entries: List<DailyEntryEntity> = emptyList(),
    val transactions: List<TransactionEntity> = emptyList(),
    val attachments: List<AttachmentEntity> = emptyList()
)

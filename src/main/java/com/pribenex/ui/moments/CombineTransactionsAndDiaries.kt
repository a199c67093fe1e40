/*
 * Bundles the given transaction and diary lists into one Pair, without changing either list.
 */
package com.pribenex.ui.moments

import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity

/**
 * No filtering, sorting or merging happens; empty lists simply become empty halves.
 */
internal fun combineTransactionsAndDiaries(
    txs: List<TransactionEntity>,
    diaries: List<DailyEntryEntity>,
): Pair<List<TransactionEntity>, List<DailyEntryEntity>> = txs to diaries

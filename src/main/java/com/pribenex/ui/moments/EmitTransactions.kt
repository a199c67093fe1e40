package com.pribenex.ui.moments

import com.pribenex.data.local.entity.TransactionEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onStart

private suspend fun MomentsViewModel.emitTransactions(
    collector: FlowCollector<List<TransactionEntity>>,
    tick: Long,
) {
    // Loading is flagged on every fresh collection, before the DAO emits its first list.
    collector.emitAll(transactionDao.observeAll(userId).onStart { markLoading() })
}

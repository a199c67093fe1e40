package com.pribenex

import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.local.entity.TransactionEntity

/**
 * The caller switches to the IO dispatcher before this database read. getAll also returns
 * soft-deleted rows; they are left out, as HtmlExporter does.
 */
internal suspend fun loadTransactions(
    transactionDao: TransactionDao,
    userId: String,
): List<TransactionEntity> = transactionDao.getAll(userId).filter { it.deletedAt == null }

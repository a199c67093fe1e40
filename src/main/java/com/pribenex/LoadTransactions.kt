package com.pribenex

import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.local.entity.TransactionEntity

/**
 * The caller switches to the IO dispatcher before this database read.
 */
internal suspend fun loadTransactions(
    transactionDao: TransactionDao,
    userId: String,
): List<TransactionEntity> = transactionDao.getAll(userId)

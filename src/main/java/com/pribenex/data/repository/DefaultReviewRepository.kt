/*
 * Adapts TransactionDao flows into ReviewTransaction lists, either for one user's date range or
 * for all of that user's transactions.
 */
package com.pribenex.data.repository

import com.pribenex.data.local.dao.TransactionDao
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DefaultReviewRepository(
    private val transactionDao: TransactionDao,
) : ReviewRepository {

    /**
     * Each list the DAO emits is converted in full with toReviewTransaction, keeping the DAO's
     * order.
     */
    override fun observeTransactions(
        userId: String,
        startDate: LocalDate,
        endDate: LocalDate,
    ): Flow<List<ReviewTransaction>> =
        transactionDao.observeByDateRange(userId, startDate, endDate).map { entities ->
            entities.map { it.toReviewTransaction() }
        }

    override fun observeAllTransactions(userId: String): Flow<List<ReviewTransaction>> =
        transactionDao.observeAll(userId).map { entities ->
            entities.map { it.toReviewTransaction() }
        }
}

/*
 * Declares flows of review transactions for one user, either limited by start and end dates or
 * covering all dates, and maps stored transaction entities into that review form.
 */
package com.pribenex.data.repository

import com.pribenex.data.local.entity.TransactionEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

interface ReviewRepository {
    fun observeTransactions(userId: String, startDate: LocalDate, endDate: LocalDate): Flow<List<ReviewTransaction>>
    fun observeAllTransactions(userId: String): Flow<List<ReviewTransaction>>
}

/**
 * Copies fields by name. A new ReviewTransaction field that has a default still compiles without
 * being set here.
 */
fun TransactionEntity.toReviewTransaction(): ReviewTransaction = ReviewTransaction(
    entryDate = entryDate,
    city = city,
    direction = direction,
    amountMinor = amountMinor,
    categoryId = categoryId,
    project = project,
    isTrip = isTrip,
    reimbursementStatus = reimbursementStatus,
)

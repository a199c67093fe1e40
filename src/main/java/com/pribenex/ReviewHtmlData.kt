/*
 * Loads the raw data for a review in three sequential reads: the user's daily entries, then their
 * transactions, then attachments. It returns all three together as a Triple. Attachments are
 * fetched without the user id, unlike the other two queries.
 */
package com.pribenex

import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity

/** 从 Room 依次读取当前用户的日记条目、交易与所有附件。 */
suspend fun loadReviewData(
    dailyEntryDao: DailyEntryDao,
    transactionDao: TransactionDao,
    attachmentDao: AttachmentDao,
    userId: String,
): Triple<List<DailyEntryEntity>, List<TransactionEntity>, List<AttachmentEntity>> {
    val entries     = dailyEntryDao.getAll(userId)
    val transactions = transactionDao.getAll(userId)
    val attachments = attachmentDao.getAll()
    return Triple(entries, transactions, attachments)
}

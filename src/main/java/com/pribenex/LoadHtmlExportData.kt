/*
 * Loads one user's daily entries and transactions plus the attachments, and returns all three
 * lists together as a Triple for HTML export.
 */
package com.pribenex

import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity

internal suspend fun loadHtmlExportData(
    dailyEntryDao: DailyEntryDao,
    userId: String,
    transactionDao: TransactionDao,
    attachmentDao: AttachmentDao,
): Triple<List<DailyEntryEntity>, List<TransactionEntity>, List<AttachmentEntity>> {
    val entries = dailyEntryDao.getAll(userId)
    val transactions = transactionDao.getAll(userId)
    // Attachments are read with no userId argument, and none of the three lists is filtered by
    // deletedAt here.
    val attachments = attachmentDao.getAll()
    return Triple(entries, transactions, attachments)
}

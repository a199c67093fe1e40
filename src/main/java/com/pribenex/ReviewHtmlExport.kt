/*
 * Produces the year-in-review HTML by handing the entries, transactions, attachments and year to
 * HtmlExporter.export, along with the activity's application context rather than the activity
 * itself.
 */
package com.pribenex

import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.export.HtmlExporter

/** 调用 HtmlExporter 生成年度回顾 HTML 文档。 */
suspend fun buildReviewHtml(
    entries: List<DailyEntryEntity>,
    transactions: List<TransactionEntity>,
    attachments: List<AttachmentEntity>,
    year: Int,
    activity: MainActivity,
): String {
    return HtmlExporter.export(
        entries, transactions, attachments, year, activity.applicationContext,
    )
}

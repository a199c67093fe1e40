/*
 * Renders the loaded records to HTML by passing them to HtmlExporter, together with the current
 * year and the application context.
 */
package com.pribenex

import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.export.HtmlExporter
import java.time.LocalDate

internal class HtmlGenerator(
    private val entries: List<DailyEntryEntity>,
    private val transactions: List<TransactionEntity>,
    private val attachments: List<AttachmentEntity>,
    private val activity: MainActivity,
) {
    fun generate(): String {
        // Read on each call to generate, so the year comes from when rendering runs, not from when
        // the generator was built.
        val currentYear = LocalDate.now().year
        return HtmlExporter.export(
            entries, transactions, attachments, currentYear, activity.applicationContext
        )
    }
}

/*
 * Delegates building CSV text from transaction rows to CsvExporter.
 */
package com.pribenex

import com.pribenex.export.CsvExporter
import com.pribenex.export.CsvTransactionRow

internal suspend fun exportCsv(
    rows: List<CsvTransactionRow>,
): String = CsvExporter.exportTransactions(rows)

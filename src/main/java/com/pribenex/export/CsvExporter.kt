/*
 * Turns transaction rows into CSV text: a fixed header line comes first, then one line per row in
 * the same column order. Each field is escaped on its own before the fields are joined with
 * commas, and every line ends with a newline.
 */
package com.pribenex.export

object CsvExporter {
    fun exportTransactions(rows: List<CsvTransactionRow>): String {
        val builder = StringBuilder()
        builder.appendLine(
            listOf(
                "date",
                "amount",
                "direction",
                "category",
                "city",
                "project",
                "reimbursement_status",
                "tags",
                "note"
            ).joinToString(",")
        )
        // The fields are listed in the same order as the header names, so adding a column means
        // changing both lists together. An empty list yields only the header line.
        rows.forEach { row ->
            builder.appendLine(
                listOf(
                    row.date,
                    row.amount,
                    row.direction,
                    row.category,
                    row.city,
                    row.project,
                    row.reimbursementStatus,
                    row.tags,
                    row.note
                ).joinToString(",") { it.escapeCsv() }
            )
        }
        return builder.toString()
    }

    // Doubles embedded quotes and wraps the field in quotes when it holds a comma, quote or newline.
    private fun String.escapeCsv(): String {
        val escaped = replace("\"", "\"\"")
        // Checking the already escaped text still catches quotes, because doubling keeps them
        // present: a"b becomes a""b, which is then wrapped as "a""b".
        return if (escaped.any { it == ',' || it == '"' || it == '\n' }) {
            "\"$escaped\""
        } else {
            escaped
        }
    }
}

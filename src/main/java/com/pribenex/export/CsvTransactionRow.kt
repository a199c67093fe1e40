/*
 * Holds one transaction as already formatted strings; fields after category default to empty,
 * which export as empty cells.
 */
package com.pribenex.export

data class CsvTransactionRow(
    val date: String,
    val amount: String,
    val direction: String,
    val category: String,
    val city: String = "",
    val project: String = "",
    val reimbursementStatus: String = "",
    val tags: String = "",
    val note: String = ""
)

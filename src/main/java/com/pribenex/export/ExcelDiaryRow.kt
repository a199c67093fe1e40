/*
 * Holds one diary entry for a date; every other field defaults to empty text or false.
 */
package com.pribenex.export

import java.time.LocalDate

data class ExcelDiaryRow(
    val date: LocalDate,
    val category: String = "",
    val isTrip: Boolean = false,
    val amount: String = "",
    val note: String = "",
    val city: String = ""
)

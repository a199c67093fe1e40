/*
 * Turns diary rows, year and trip-day count into Excel file bytes via ExcelExporter.
 */
package com.pribenex

import com.pribenex.export.ExcelDiaryRow
import com.pribenex.export.ExcelExporter

internal suspend fun buildExcelBytes(excelRows: List<ExcelDiaryRow>, year: Int, tripDays: Int): ByteArray = ExcelExporter.exportToBytes(excelRows, year, tripDays)

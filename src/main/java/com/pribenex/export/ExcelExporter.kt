/*
 * Writes the sheet row by row into an in-memory stream. Row 0 holds the title, row 1 the count at
 * column 0 and trip days at column 2, and row 2 the bold header.
 */
package com.pribenex.export

import com.pribenex.core.time.chineseWeekday
import java.io.ByteArrayOutputStream
import org.dhatim.fastexcel.Workbook

/**
 * 年度 Excel（.xlsx）：标题行、统计行、表头，然后按给定顺序每笔收支一行。
 */
object ExcelExporter {
    private val HEADER = listOf("日期", "星期", "分类", "出差", "金额", "备注", "城市")

    fun exportToBytes(rows: List<ExcelDiaryRow>, year: Int, tripDays: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val workbook = Workbook(out, "PribeNex", "1.0")
        val sheet = workbook.newWorksheet("${year}年")
        sheet.value(0, 0, "${year}年日记全集")
        sheet.value(1, 0, "${rows.size} 笔收支")
        sheet.value(1, 2, "累计出差天数 $tripDays")
        HEADER.forEachIndexed { col, title -> sheet.value(2, col, title) }
        sheet.range(2, 0, 2, HEADER.lastIndex).style().bold().set()
        // Data starts at row 3, so with two rows they land in rows 3 and 4, in the list's order.
        // Each value goes into the header column with the same index.
        rows.forEachIndexed { i, row ->
            listOf(row.date.toString(), row.date.chineseWeekday(), row.category, if (row.isTrip) "是" else "", row.amount, row.note, row.city)
                .forEachIndexed { col, value -> sheet.value(i + 3, col, value) }
        }
        // finish completes the workbook in the stream; the byte array is read only after it.
        workbook.finish()
        return out.toByteArray()
    }
}

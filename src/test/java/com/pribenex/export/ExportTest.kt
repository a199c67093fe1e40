/*
 * Checks the three export formats on small hand-built inputs. These are the CSV text, the yearly
 * HTML diary page, and the Excel workbook, which is read back with fastexcel's reader.
 * HtmlExporter is given the Robolectric application as its context. The HTML test mixes in rows
 * the export must leave out: a zero-amount 日记 row, a soft-deleted transaction and rows from 2024.
 */
package com.pribenex.export

import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.LocalDate
import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val a = LocalDate.of(2025, 3, 1)
    private val b = a.plusDays(1)

    @Test
    fun csvQuotesFieldsWithCommaQuoteOrNewline() {
        val csv = CsvExporter.exportTransactions(listOf(
            CsvTransactionRow("2025-03-01", "12.50", "expense", "午餐", note = "a,\"b"),
            CsvTransactionRow("2025-03-02", "-3.00", "income", "红包", tags = "x\ny", city = "say \"hi\""),
        ))
        // The header comes first, then one line per row with fields in header order, each line
        // ending in \n. Fields holding a comma, quote or newline are wrapped in quotes with inner
        // quotes doubled. Empty optional fields stay empty between commas.
        assertEquals("date,amount,direction,category,city,project,reimbursement_status,tags,note\n" +
            "2025-03-01,12.50,expense,午餐,,,,,\"a,\"\"b\"\n" +
            "2025-03-02,-3.00,income,红包,\"say \"\"hi\"\"\",,,\"x\ny\",\n", csv)
    }

    @Test
    fun htmlHasOneSectionPerDayNewestFirstWithoutPlaceholdersOrOtherYears() {
        fun tx(id: String, day: LocalDate, amt: Long, cat: String, deleted: Instant? = null) = TransactionEntity(
            id = id, userId = "u", dailyEntryId = "e", entryDate = day, occurredAt = Instant.parse("${day}T04:00:00Z"),
            amountMinor = amt, direction = "expense", categoryId = cat, deletedAt = deleted)
        val entries = listOf(
            DailyEntryEntity(id = "ea", userId = "u", entryDate = a, diaryText = "晴<b>\n好", isTrip = true),
            DailyEntryEntity(id = "eb", userId = "u", entryDate = b, diaryText = "雨"),
            DailyEntryEntity(id = "old", userId = "u", entryDate = LocalDate.of(2024, 3, 1), diaryText = "去年"),
        )
        val txs = listOf(tx("1", a, 1200, "午餐"), tx("2", b, 300, "打车"), tx("p", a.plusDays(2), 0, "日记"),
            tx("x", a.plusDays(3), 500, "午餐", Instant.EPOCH), tx("y", LocalDate.of(2024, 5, 1), 700, "午餐"))
        val html = HtmlExporter.export(entries, txs, emptyList(), 2025, RuntimeEnvironment.getApplication())
        fun stat(n: String, label: String) = assertTrue(label, "$n</span><span class=\"stat-label\">$label<" in html)
        // Exactly two day sections, for a and b. The placeholder row on a+2, the deleted row on
        // a+3 and the 2024 rows make no days of their own.
        assertEquals(2, Regex("<section class=\"day\">").findAll(html).count())
        // The counts are 2 days and 2 transactions. Spending is 1200+300 = 1500 minor units, shown
        // as -¥15.00. The one trip day comes from entry "ea".
        stat("2", "天记录"); stat("2", "笔收支"); stat("-¥15.00", "总支出"); stat("1", "累计出差天数")
        // Day 2's section must come before day 1's: newest day first.
        assertTrue(html.indexOf("day-num\">2<") in 0 until html.indexOf("day-num\">1<"))
        // Diary text is HTML-escaped and its newline becomes <br>. The 2024 entry is absent, even
        // though entries for other years are passed in.
        assertTrue("晴&lt;b&gt;<br>好" in html && "去年" !in html)
    }

    @Test
    fun excelOpensAsAWorkbookWithTitleStatsHeaderAndOneRowPerTransaction() {
        val bytes = ExcelExporter.exportToBytes(listOf(
            ExcelDiaryRow(a, "午餐", isTrip = true, amount = "12.00", note = "午饭", city = "北京"),
            ExcelDiaryRow(b, "打车", amount = "3.00"),
        ), 2025, 1)
        ReadableWorkbook(ByteArrayInputStream(bytes)).use { wb ->
            val sheet = wb.firstSheet
            assertEquals("2025年", sheet.name)
            // Cells are read by index across seven columns, so a missing cell reads as "" instead
            // of shifting the row.
            val rows = sheet.read().map { r -> (0 until 7).map { r.getCellText(it) } }
            // The expected layout is a title row, then a stats row with the trip-day count in the
            // third column, then the header. After those comes one row per item: date, weekday
            // (2025-03-01 is a Saturday), category, 是 for a trip, amount, note and city.
            assertEquals(listOf(
                listOf("2025年日记全集", "", "", "", "", "", ""),
                listOf("2 笔收支", "", "累计出差天数 1", "", "", "", ""),
                listOf("日期", "星期", "分类", "出差", "金额", "备注", "城市"),
                listOf("2025-03-01", "周六", "午餐", "是", "12.00", "午饭", "北京"),
                listOf("2025-03-02", "周日", "打车", "", "3.00", "", ""),
            ), rows)
        }
    }
}

/*
 * Pure logic checks that need no Android runtime. They cover amount text typed or pasted into the
 * form, and conversion between decimal text and integer minor units. They also cover the category
 * picker's search over built-in and custom categories, and the yearly review figures built from a
 * transaction list. Each test feeds hand-built inputs straight into the object under test and
 * compares whole results, so a change in rounding, order or grouping shows up as a mismatch.
 */
package com.pribenex.core

import com.pribenex.core.money.AmountInput
import com.pribenex.core.money.MoneyMinorUnit
import com.pribenex.data.catalog.CategoryCatalog
import com.pribenex.data.catalog.CategoryGroup
import com.pribenex.data.repository.CategoryShare
import com.pribenex.data.repository.ReviewAggregator
import com.pribenex.data.repository.ReviewGroupRow
import com.pribenex.data.repository.ReviewSummary
import com.pribenex.data.repository.ReviewTransaction
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun typedAmountKeepsNineIntegerDigitsTwoDecimalsAndNoLeadingZero() {
        assertEquals("0.5", AmountInput.append("", ".5"))
        assertEquals("7", AmountInput.append("0", "7"))
        // append adds the new keystrokes to the current text and drops what breaks a rule.
        // "12.3.45" loses its second dot and the digit past two decimals, giving "12.34". The
        // tenth integer digit of "1234567890" is dropped. In "00a-", the second leading zero, the
        // letter and the sign all vanish.
        assertEquals("12.34", AmountInput.append("", "12.3.45"))
        assertEquals("123456789", AmountInput.append("", "1234567890"))
        assertEquals("0", AmountInput.append("", "00a-"))
    }

    @Test
    fun pastedAmountIsCleanedToTheSameLimits() {
        // sanitize strips the currency sign, grouping commas and a third decimal ("¥1,234.567" →
        // "1234.56"). It also drops a minus sign and leading zeros ("-000150" → "150"), yet keeps
        // the single zero before a point ("0.05"). Text with no digits becomes empty.
        assertEquals("1234.56", AmountInput.sanitize("¥1,234.567"))
        assertEquals("0.5", AmountInput.sanitize(".5"))
        assertEquals("150", AmountInput.sanitize("-000150"))
        assertEquals("0.05", AmountInput.sanitize("0.05"))
        assertEquals("123456789.12", AmountInput.sanitize("1234567890.1.23"))
        assertEquals("", AmountInput.sanitize("abc"))
    }

    @Test
    fun moneyParsesToMinorUnitsAndFormatsBack() {
        // Minor units are hundredths: " 12.3 " is trimmed and gives 1230. Three decimals or blank
        // text throw IllegalArgumentException, while a comma separator surfaces as
        // NumberFormatException.
        assertEquals(1230L, MoneyMinorUnit.parseDecimalToMinor(" 12.3 "))
        assertThrows(IllegalArgumentException::class.java) { MoneyMinorUnit.parseDecimalToMinor("1.005") }
        assertThrows(IllegalArgumentException::class.java) { MoneyMinorUnit.parseDecimalToMinor("  ") }
        assertThrows(NumberFormatException::class.java) { MoneyMinorUnit.parseDecimalToMinor("1,5") }
        assertEquals("¥123.45", MoneyMinorUnit.formatMinor(12345))
        // The minus sign goes before the currency sign, and amounts under one unit keep a leading
        // zero: -5 → "-¥0.05".
        assertEquals("-¥0.05", MoneyMinorUnit.formatMinor(-5))
        assertEquals("+¥1.00", MoneyMinorUnit.formatMinor(100, withSign = true))
        assertEquals("-1.50", MoneyMinorUnit.toPlainDecimal(-150))
        // The round trip through toPlainDecimal and back must give the same minor value for zero,
        // for negatives and for a nine-digit amount.
        for (m in listOf(0L, 5L, -5L, 100L, -150L, 123456789L)) assertEquals(m, MoneyMinorUnit.parseDecimalToMinor(MoneyMinorUnit.toPlainDecimal(m)))
    }

    @Test
    fun categoryGroupsFilterBySubstringAndShowAllOnAnExactName() {
        fun titles(q: String, custom: Map<String, String> = emptyMap()) = CategoryCatalog.groupsMatching(q, custom).map { it.title }
        // The query is trimmed and matched without regard to case. Only groups with a hit are
        // returned, each holding only its matching items.
        assertEquals(listOf(CategoryGroup("娱乐", listOf("KTV"))), CategoryCatalog.groupsMatching(" ktv "))
        assertEquals(listOf("居家", "交通", "学习", "通讯", "金融"), titles("费"))
        val all = CategoryCatalog.expenseGroups.map { it.title }
        // A query equal to a known category name, such as 午餐, shows every expense group in full
        // instead of filtering. knownCategoryNames lets the caller add names that count as known,
        // as "我的" shows.
        assertEquals(all, titles("午餐"))
        assertEquals(all, CategoryCatalog.groupsMatching("我的", knownCategoryNames = setOf("我的")).map { it.title })
        // Custom categories map a name to a group title. 早茶 is appended to the end of 餐饮. 猫粮 names
        // a group that doesn't exist, so it goes into a trailing 其它 group. 午餐 already exists as a
        // built-in, so it is not copied into 交通.
        val custom = mapOf("早茶" to "餐饮", "猫粮" to "不存在", "午餐" to "交通")
        val shown = CategoryCatalog.groupsMatching("", custom)
        assertEquals("早茶", shown.first { it.title == "餐饮" }.items.last())
        assertEquals(CategoryGroup("其它", listOf("猫粮")), shown.last())
        assertTrue(shown.single { it.title == "交通" }.items.none { it == "午餐" })
        // Custom items are searched like built-ins, and groups keep catalog order: 餐饮 with 早茶
        // comes before 饮品.
        assertEquals(listOf(CategoryGroup("餐饮", listOf("早茶")), CategoryGroup("饮品", listOf("茶叶", "奶茶"))), CategoryCatalog.groupsMatching("茶", custom))
        // An exact custom name also counts as known, so every expense group shows, followed by 其它.
        assertEquals(all + "其它", titles("猫粮", custom))
    }

    @Test
    fun reviewFiguresCountExpensesOnly() {
        fun t(day: String, dir: String, amt: Long, cat: String?, city: String?, trip: Boolean = false) =
            ReviewTransaction(LocalDate.parse("2025-$day"), city, dir, amt, cat, isTrip = trip)
        val set = listOf(
            t("01-05", "expense", 1000, "午餐", "北京", trip = true), t("01-05", "expense", 500, "打车", "北京"),
            t("02-10", "expense", 2500, "午餐", "上海"), t("02-11", "income", 9999, "工资", "上海", trip = true),
            t("03-01", "expense", 1000, " ", null, trip = true),
        )
        // Only expense rows count. The total is 1000+500+2500+1000 = 5000 over 4 records on 3
        // distinct days. The average per day is 5000/3 = 1666, truncated. The largest single
        // expense is 2500, on 2025-02-10. There are 2 trip days (01-05 and 03-01), because the
        // trip-flagged income on 02-11 is ignored.
        assertEquals(ReviewSummary(5000, 4, 3, 1666, 2500, LocalDate.of(2025, 2, 10), 2), ReviewAggregator.summary(set))
        // Always twelve monthly values: January 1000+500, February 2500 (the income is excluded),
        // March 1000, and zeros for the rest.
        assertEquals(listOf(1500L, 2500L, 1000L) + List(9) { 0L }, ReviewAggregator.monthlyTotals(set).map { it.expenseMinor })
        // The blank category " " is reported as 未分类. Shares are ordered by amount and measured
        // against the 5000 expense total: 午餐 3500 is 70%, 未分类 1000 is 20%, 打车 500 is 10%.
        assertEquals(listOf(CategoryShare("午餐", 3500, 2, 70.0), CategoryShare("未分类", 1000, 1, 20.0), CategoryShare("打车", 500, 1, 10.0)),
            ReviewAggregator.categoryShares(set))
        // Rows carry the city, income, expense and count. The null city is shown as 未指定, and rows
        // are ranked by expense. 上海 still reports its 9999 income and counts both of its records.
        assertEquals(listOf(ReviewGroupRow("上海", 9999, 2500, 2), ReviewGroupRow("北京", 0, 1500, 2), ReviewGroupRow("未指定", 0, 1000, 1)),
            ReviewAggregator.cityRanking(set))
        assertEquals(emptyList<CategoryShare>(), ReviewAggregator.categoryShares(set.filter { it.direction == "income" }))
        // With no rows every figure is zero and the peak date is null, rather than a division by
        // zero or an exception.
        assertEquals(ReviewSummary(0, 0, 0, 0, 0, null, 0), ReviewAggregator.summary(emptyList()))
    }
}

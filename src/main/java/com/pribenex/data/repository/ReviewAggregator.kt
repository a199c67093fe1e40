/*
 * Aggregates review transactions into monthly, daily, per-category and per-city totals and a
 * summary record. Each function is a stateless pass over the given list: it filters by the
 * direction string, groups by a key, and sums amountMinor per group. Only rows whose direction
 * equals the expense or income constant enter a sum, though group rows still count every item.
 */
package com.pribenex.data.repository

import java.time.LocalDate

object ReviewAggregator {
    /**
     * Directions are matched by exact string equality, so a different case or spelling falls
     * outside both sums.
     */
    private const val EXPENSE = "expense"
    private const val INCOME = "income"
    private const val MONTHS_IN_YEAR = 12
    private const val UNSPECIFIED_CITY = "未指定"
    private const val UNCATEGORIZED = "未分类"

    /**
     * Always yields twelve entries, and months without expense get 0. Grouping uses only the month
     * number, so expenses from the same month of different years add together.
     */
    fun monthlyTotals(transactions: List<ReviewTransaction>): List<MonthTotal> {
        val byMonth = transactions
            .filter { it.direction == EXPENSE }
            .groupBy { it.entryDate.monthValue }
            .mapValues { (_, items) -> items.sumOf { it.amountMinor } }
        return (1..MONTHS_IN_YEAR).map { month ->
            MonthTotal(month, byMonth[month] ?: 0L)
        }
    }

    fun categoryShares(transactions: List<ReviewTransaction>): List<CategoryShare> {
        val expenses = transactions.filter { it.direction == EXPENSE }
        val totalExpense = expenses.sumOf { it.amountMinor }
        // A total of zero or less, including an empty list, yields no shares, which also keeps the
        // percentage division from dividing by zero.
        if (totalExpense <= 0L) return emptyList()
        return expenses
            .groupBy { it.categoryId?.takeIf { id -> id.isNotBlank() } ?: UNCATEGORIZED }
            .map { (category, items) ->
                val amount = items.sumOf { it.amountMinor }
                // Percentage is relative to all expense: 250 out of 1000 gives 25.0.
                CategoryShare(
                    category = category,
                    expenseMinor = amount,
                    count = items.size,
                    percentage = amount * 100.0 / totalExpense
                )
            }
            .sortedByDescending { it.expenseMinor }
    }

    /**
     * Only dates with at least one expense appear as keys.
     */
    fun dailyExpense(transactions: List<ReviewTransaction>): Map<LocalDate, Long> =
        transactions
            .filter { it.direction == EXPENSE }
            .groupBy { it.entryDate }
            .mapValues { (_, items) -> items.sumOf { it.amountMinor } }

    /**
     * A month outside 1 to 12 returns an empty list, and no direction filter is applied.
     */
    fun inMonth(transactions: List<ReviewTransaction>, month: Int): List<ReviewTransaction> =
        if (month !in 1..MONTHS_IN_YEAR) emptyList()
        else transactions.filter { it.entryDate.monthValue == month }

    fun summary(transactions: List<ReviewTransaction>): ReviewSummary {
        val expenses = transactions.filter { it.direction == EXPENSE }
        val totalExpense = expenses.sumOf { it.amountMinor }
        val dailyTotals = expenses.groupBy { it.entryDate }.mapValues { (_, items) -> items.sumOf { it.amountMinor } }
        val activeDays = dailyTotals.size
        // On a tie, the date that was grouped first in input order wins.
        val highestDay = dailyTotals.maxByOrNull { it.value }
        // The average uses integer division, so 1000 over 3 active days gives 333.
        return ReviewSummary(
            totalExpenseMinor = totalExpense,
            transactionCount = expenses.size,
            activeDays = activeDays,
            averagePerActiveDayMinor = if (activeDays == 0) 0L else totalExpense / activeDays,
            maxDayExpenseMinor = highestDay?.value ?: 0L,
            maxDayDate = highestDay?.key,
            tripDays = expenses.filter { it.isTrip }.map { it.entryDate }.distinct().size
        )
    }

    /**
     * The stable descending sort keeps tied rows in the alphabetical order produced by
     * groupByCity.
     */
    fun cityRanking(transactions: List<ReviewTransaction>): List<ReviewGroupRow> =
        groupByCity(transactions).sortedByDescending { it.expenseMinor }

    /**
     * count counts every item in the group, including ones that are neither income nor
     * expense.
     */
    fun groupByCity(transactions: List<ReviewTransaction>): List<ReviewGroupRow> =
        transactions
            .groupBy { it.city?.takeIf { c -> c.isNotBlank() } ?: UNSPECIFIED_CITY }
            .map { (city, items) ->
                ReviewGroupRow(
                    key = city,
                    incomeMinor = items.filter { it.direction == INCOME }.sumOf { it.amountMinor },
                    expenseMinor = items.filter { it.direction == EXPENSE }.sumOf { it.amountMinor },
                    count = items.size
                )
            }
            .sortedBy { it.key }

    /**
     * Mirrors groupByCity but keys by category, pooling null or blank ids under the uncategorized
     * label.
     */
    fun groupByCategory(transactions: List<ReviewTransaction>): List<ReviewGroupRow> =
        transactions
            .groupBy { it.categoryId?.takeIf { id -> id.isNotBlank() } ?: UNCATEGORIZED }
            .map { (category, items) ->
                ReviewGroupRow(
                    key = category,
                    incomeMinor = items.filter { it.direction == INCOME }.sumOf { it.amountMinor },
                    expenseMinor = items.filter { it.direction == EXPENSE }.sumOf { it.amountMinor },
                    count = items.size
                )
            }
            .sortedBy { it.key }
}

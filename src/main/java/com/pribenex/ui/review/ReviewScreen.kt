/*
 * Builds a yearly spending review from the full transaction list. The selected year is the only
 * local state. It filters the list, and the filtered list feeds four ReviewAggregator passes whose
 * results fill the overview, the monthly bar chart, the category shares and the city ranking. The
 * remember keys form a chain, so a new year or new data refilters once and recomputes every
 * aggregate, while other recompositions reuse them. The export buttons pass only the selected year
 * out and leave the export itself to the caller.
 */
package com.pribenex.ui.review

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pribenex.core.money.MoneyMinorUnit
import com.pribenex.data.repository.ReviewAggregator
import com.pribenex.data.repository.ReviewTransaction
import com.pribenex.ui.components.AmountVariant
import com.pribenex.ui.components.AppTopBar
import com.pribenex.ui.components.MoneyAmountText
import com.pribenex.ui.components.MoneyCard
import com.pribenex.ui.theme.AppColors
import com.pribenex.ui.theme.Dimens
import java.time.LocalDate

/**
 * Fixed height of the chart row. Bars use at most 80% of it, so at 120dp the tallest bar is 96dp
 * and the month label below gets the rest.
 */
private val MONTH_CHART_HEIGHT = 120.dp

/**
 * Yearly review. Only the chosen year's transactions reach ReviewAggregator, because its monthly
 * totals group by month alone and would mix years.
 */
@Composable
fun ReviewScreen(
    transactions: List<ReviewTransaction>,
    onExportHtml: (year: Int) -> Unit,
    onExportExcel: (year: Int) -> Unit,
) {
    // Read from the device clock on each composition. selectedYear starts there and, being
    // remembered without keys, keeps the user's choice while transactions update.
    val currentYear = LocalDate.now().year
    val selectedYear = remember { mutableIntStateOf(currentYear) }
    // The current year is always offered, even before anything was recorded in it.
    val years = remember(transactions) {
        (transactions.map { it.entryDate.year } + currentYear).distinct().sortedDescending()
    }
    // Keyed on both the list and the year, so picking a chip or receiving new data refilters.
    val yearTransactions = remember(transactions, selectedYear.intValue) {
        transactions.filter { it.entryDate.year == selectedYear.intValue }
    }
    // All four aggregates key on the filtered list, so they recompute together, and only when that
    // list changes.
    val summary = remember(yearTransactions) { ReviewAggregator.summary(yearTransactions) }
    val months = remember(yearTransactions) { ReviewAggregator.monthlyTotals(yearTransactions) }
    val shares = remember(yearTransactions) { ReviewAggregator.categoryShares(yearTransactions) }
    val cities = remember(yearTransactions) { ReviewAggregator.cityRanking(yearTransactions) }

    Column(modifier = Modifier.fillMaxSize()) {
        // A top bar without actions; the year chips live in the scrolling content below it.
        AppTopBar("回顾")
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.screenHorizontalPadding, vertical = Dimens.itemSpacing),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        ) {
            // 年份选择
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Example: records in two earlier years and none this year give three chips,
                // newest first, with this year selected.
                years.forEach { year ->
                    FilterChip(
                        selected = year == selectedYear.intValue,
                        onClick = { selectedYear.intValue = year },
                        label = { Text("${year}年") },
                    )
                }
            }

            // 概览
            MoneyCard(verticalArrangement = 6.dp) {
                Text("${selectedYear.intValue}年支出", style = MaterialTheme.typography.labelMedium, color = AppColors.textSecondary)
                MoneyAmountText(
                    summary.totalExpenseMinor,
                    variant = AmountVariant.Neutral,
                    style = MaterialTheme.typography.headlineSmall,
                )
                SummaryLine("支出笔数", "${summary.transactionCount} 笔")
                SummaryLine("记账天数", "${summary.activeDays} 天")
                SummaryLine("日均支出", MoneyMinorUnit.formatMinor(summary.averagePerActiveDayMinor))
                // maxDayDate is null when the year has no expense.
                summary.maxDayDate?.let { day ->
                    SummaryLine(
                        "最高一天",
                        "${day.monthValue}月${day.dayOfMonth}日 ${MoneyMinorUnit.formatMinor(summary.maxDayExpenseMinor)}",
                    )
                }
                SummaryLine("出行", "${summary.tripDays} 天")
            }

            // 月度支出
            MoneyCard(verticalArrangement = 8.dp) {
                Text("月度支出", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // coerceAtLeast(1) keeps the divisor non-zero when every month is 0, so all bars
                // get fraction 0 instead of NaN. Example: month totals 3000, 1500 and 0 give
                // fractions 1.0, 0.5 and 0, drawn 96dp, 48dp and 0dp tall.
                val maxMonthExpense = months.maxOf { it.expenseMinor }.coerceAtLeast(1L)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(MONTH_CHART_HEIGHT),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // One equal-width column per entry in months, with its bar anchored to the
                    // bottom.
                    months.forEach { m ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                            verticalArrangement = Arrangement.Bottom,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            val fraction = m.expenseMinor.toFloat() / maxMonthExpense
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .fillMaxHeight(fraction * 0.8f)
                                    .clip(MaterialTheme.shapes.extraSmall)
                                    .background(MaterialTheme.colorScheme.primary),
                            )
                            // The bare month number under its bar.
                            Text("${m.month}", style = MaterialTheme.typography.labelSmall, color = AppColors.textTertiary)
                        }
                    }
                }
            }

            // 分类占比
            MoneyCard(verticalArrangement = 8.dp) {
                Text("分类占比", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                if (shares.isEmpty()) {
                    // Shown in place of the rows; with an empty list the loop below draws nothing.
                    Text("暂无支出", style = MaterialTheme.typography.bodySmall, color = AppColors.textTertiary)
                }
                shares.forEach { share ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(share.category, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        // percentage is on a 0 to 100 scale: 33.333 prints as "33.3%", with %%
                        // producing the literal percent sign.
                        Text(
                            "%.1f%%".format(share.percentage),
                            style = MaterialTheme.typography.bodySmall,
                            color = AppColors.textSecondary,
                        )
                        Text(
                            MoneyMinorUnit.formatMinor(share.expenseMinor),
                            modifier = Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // LinearProgressIndicator expects a value from 0 to 1, hence the division:
                    // 25.0 becomes 0.25.
                    LinearProgressIndicator(
                        progress = { (share.percentage / 100.0).toFloat() },
                        modifier = Modifier.fillMaxWidth(),
                        trackColor = AppColors.fill,
                    )
                }
            }

            // 城市排行
            MoneyCard(verticalArrangement = 6.dp) {
                Text("城市排行", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                if (cities.isEmpty()) {
                    Text("暂无记录", style = MaterialTheme.typography.bodySmall, color = AppColors.textTertiary)
                }
                // The rank is the 1-based position in the list cityRanking returned; no sorting
                // happens here.
                cities.forEachIndexed { index, row ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${index + 1}", modifier = Modifier.width(24.dp), color = AppColors.textTertiary)
                        Text(row.key, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        Text("${row.count} 笔", style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary)
                        Text(
                            MoneyMinorUnit.formatMinor(row.expenseMinor),
                            modifier = Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            // 导出
            Row(horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing)) {
                // Both exports receive only the selected year; gathering and writing the data is
                // left to the caller.
                OutlinedButton(
                    onClick = { onExportHtml(selectedYear.intValue) },
                    modifier = Modifier
                        .weight(1f)
                        .height(Dimens.buttonHeight),
                ) { Text("导出 HTML") }
                Button(
                    onClick = { onExportExcel(selectedYear.intValue) },
                    modifier = Modifier
                        .weight(1f)
                        .height(Dimens.buttonHeight),
                ) { Text("导出 Excel") }
            }
        }
    }
}

/**
 * The label takes the remaining width, so the value sits flush right.
 */
@Composable
private fun SummaryLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = AppColors.textSecondary)
        Text(value, style = MaterialTheme.typography.bodyMedium, color = AppColors.textPrimary)
    }
}

/*
 * The admin view of one user's cloud data. It fetches that user's entries and transactions as raw
 * JSON and keys each row by its parsed entry_date. It then merges both groupings into AdminDay
 * values, one per date that has either kind of row. AdminList frames the result, and AdminDayCard
 * draws each day with an expense-only total, the diary texts and one line per transaction.
 */
package com.pribenex.ui.admin

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pribenex.auth.AuthManager
import com.pribenex.core.money.MoneyMinorUnit
import com.pribenex.core.time.chineseWeekday
import com.pribenex.sync.SupabaseProvider
import com.pribenex.ui.components.MoneyCard
import com.pribenex.ui.theme.AppColors
import com.pribenex.util.AppLog
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** One cloud transaction row, only the fields this screen shows. */
private data class AdminTxRow(
    val amountMinor: Long,
    val direction: String,
    val categoryId: String,
    val note: String,
    val city: String?,
)

/** Everything one user has in the cloud for one day. */
private data class AdminDay(
    val date: LocalDate,
    val diaryTexts: List<String>,
    val transactions: List<AdminTxRow>,
)

/**
 * Read-only view of one user's cloud diary entries and transactions, one card per day, newest day
 * first. Rows without an entry_date are left out, as the sync pull does.
 */
@Composable
fun AdminUserScreen(
    userId: String,
    userName: String,
    onBack: () -> Unit,
) {
    val days = remember { mutableStateOf<List<AdminDay>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    /**
     * Keyed on userId, so opening another user cancels the running load and starts a new one.
     */
    LaunchedEffect(userId) {
        try {
            days.value = withContext(Dispatchers.IO) {
                AuthManager.ensureFreshToken()
                // Both requests use the eq.<userId> filter form and run one after the other on IO.
                val entries = SupabaseProvider.api.getEntries("eq.$userId")
                val txs = SupabaseProvider.api.getTransactions("eq.$userId")
                // Blank diary texts are kept here and dropped only when AdminDay is built. A date
                // whose only entry is blank still becomes a day, with no texts.
                val diaryByDate = entries.mapNotNull { e ->
                    val date = e.entryDate() ?: return@mapNotNull null
                    date to (e.str("diary_text") ?: "")
                }.groupBy({ it.first }, { it.second })
                val txByDate = txs.mapNotNull { t ->
                    val date = t.entryDate() ?: return@mapNotNull null
                    date to AdminTxRow(
                        amountMinor = t.str("amount_minor")?.toLongOrNull() ?: 0L,
                        direction = t.str("direction") ?: "expense",
                        categoryId = t.str("category_id") ?: "",
                        note = t.str("note") ?: "",
                        city = t.str("city"),
                    )
                }.groupBy({ it.first }, { it.second })
                (diaryByDate.keys + txByDate.keys).sortedDescending().map { date ->
                    AdminDay(
                        date = date,
                        diaryTexts = diaryByDate[date].orEmpty().filter { it.isNotBlank() },
                        transactions = txByDate[date].orEmpty(),
                    )
                }
            }
        } catch (e: Exception) {
            AppLog.e("Admin", "加载用户数据失败: $userId", e)
            error.value = "加载失败：${e.message ?: "未知错误"}"
        } finally {
            loading.value = false
        }
    }

    AdminList(
        userName, onBack, loading.value, error.value,
        "共 ${days.value.size} 天 · 日记 ${days.value.sumOf { it.diaryTexts.size }} 篇 · 记账 ${days.value.sumOf { it.transactions.size }} 笔",
    ) {
        // Date strings are unique here because they come from map keys, and LazyColumn requires
        // unique item keys.
        items(days.value, key = { it.date.toString() }) { day ->
            AdminDayCard(day)
        }
    }
}

@Composable
private fun AdminDayCard(day: AdminDay) {
    MoneyCard(verticalArrangement = 6.dp) {
        // With an expense of 1250 and an income of 500 minor units, the header shows
        // formatMinor(1250); income never lowers it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${day.date} ${day.date.chineseWeekday()}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = AppColors.textPrimary,
            )
            // The day total counts expenses only.
            Text(
                MoneyMinorUnit.formatMinor(day.transactions.filter { it.direction == "expense" }.sumOf { it.amountMinor }),
                style = MaterialTheme.typography.bodyMedium,
                color = AppColors.textSecondary,
            )
        }
        // Diary texts come first, then transactions, each in the order the server returned them,
        // because groupBy keeps that order.
        day.diaryTexts.forEach { text ->
            Text(text, style = MaterialTheme.typography.bodyMedium, color = AppColors.textPrimary)
        }
        day.transactions.forEach { tx ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Blank parts are dropped before joining, so a transaction with only a category
                // shows just the category id.
                Text(
                    listOf(tx.categoryId, tx.note, tx.city.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = AppColors.textSecondary,
                )
                // Only income gets a plus sign and the primary colour; expense and any other
                // direction get a minus sign and the error colour.
                Text(
                    (if (tx.direction == "income") "+" else "-") + MoneyMinorUnit.formatMinor(tx.amountMinor),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (tx.direction == "income") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

/**
 * Returns null for a missing key or a JSON null. jsonPrimitive throws for an object or array
 * value, and the loaders' catch turns that into error text.
 */
internal fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

/**
 * Only a plain ISO date such as yyyy-MM-dd parses. A value with a time part, or anything else,
 * gives null, and the row is skipped.
 */
private fun JsonObject.entryDate(): LocalDate? = str("entry_date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

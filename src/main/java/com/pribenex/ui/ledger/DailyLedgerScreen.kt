/*
 * A stateless page for one day, driven by DailyLedgerUiState. It reads the entry date, the diary
 * draft, the save flags, a pending message and the day's transactions. It reports edits, the save
 * tap, message dismissal and the two back actions to the caller. The expense total arrives already
 * formatted. Feedback goes through one snackbar host, shared by two effects: one for completed
 * saves and one for other messages.
 */
package com.pribenex.ui.ledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pribenex.core.time.chineseWeekday
import com.pribenex.ui.components.AmountVariant
import com.pribenex.ui.components.AppTopBar
import com.pribenex.ui.components.MoneyAmountText
import com.pribenex.ui.components.MoneyCard
import com.pribenex.ui.components.PribeNexTextArea
import com.pribenex.ui.theme.AppColors
import com.pribenex.ui.theme.Dimens

/**
 * 某一天的日记页：当天支出合计、日记正文（可编辑保存）和当天的账目。
 * The diary draft lives in the view model; this screen only forwards edits and the save tap.
 */
@Composable
fun DailyLedgerScreen(
    state: DailyLedgerUiState,
    totalMoneyDisplay: String,
    onDiaryChanged: (String) -> Unit,
    onSaveDiary: () -> Unit,
    onClearMessage: () -> Unit,
    onBackHome: () -> Unit,
    onBack: () -> Unit,
) {
    // Remembered, so the host and any snackbar on screen survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the counter, so every successful save shows the snackbar once.
    LaunchedEffect(state.saveCompletedCount) {
        // The > 0 check skips the starting count, so opening the page shows nothing; each later
        // step, such as 1 to 2, shows it once more.
        if (state.saveCompletedCount > 0) snackbarHostState.showSnackbar("已保存")
    }
    LaunchedEffect(state.message) {
        // showSnackbar suspends until the snackbar goes away, so onClearMessage runs after it has
        // been seen. Clearing to null lets the same text show again later, because the change back
        // from null restarts this effect. A different message arriving earlier cancels the current
        // wait.
        state.message?.let {
            snackbarHostState.showSnackbar(it)
            onClearMessage()
        }
    }
    val date = state.entryDate

    Scaffold(
        topBar = {
            AppTopBar(
                title = "${date.monthValue}月${date.dayOfMonth}日 ${date.chineseWeekday()}",
                onBack = onBack,
                actions = { TextButton(onClick = onBackHome) { Text("首页") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = Dimens.screenHorizontalPadding, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        ) {
            item {
                MoneyCard {
                    Text("当天支出", color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    // The caller formats the total; only the currency sign is added here.
                    Text("¥$totalMoneyDisplay", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
                }
            }
            item {
                PribeNexTextArea(
                    value = state.diaryText,
                    onValueChange = onDiaryChanged,
                    placeholder = "今天发生了什么…",
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                // Disabled while a save runs, so one tap saves once.
                Button(
                    onClick = onSaveDiary,
                    enabled = !state.isSavingDiary,
                    modifier = Modifier.fillMaxWidth().height(Dimens.buttonHeight),
                ) {
                    if (state.isSavingDiary) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text("保存日记")
                    }
                }
            }
            // The heading appears only when there is at least one transaction, so an empty day
            // ends after the save button.
            if (state.transactions.isNotEmpty()) {
                item { Text("当天账目", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }
            }
            // Transaction ids are the keys; LazyColumn throws on duplicate keys, so ids must be
            // unique within the day.
            items(state.transactions, key = { it.id }) { tx ->
                MoneyCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(tx.categoryId, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                            // Note, city and tags are joined after blanks are dropped; when all
                            // three are blank the second line is not drawn.
                            val details = listOf(tx.note, tx.city.orEmpty(), tx.tags).filter { it.isNotBlank() }.joinToString(" · ")
                            if (details.isNotEmpty()) {
                                Text(details, color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        MoneyAmountText(
                            tx.amountMinor,
                            variant = if (tx.direction == "expense") AmountVariant.Expense else AmountVariant.Neutral,
                        )
                    }
                }
            }
        }
    }
}

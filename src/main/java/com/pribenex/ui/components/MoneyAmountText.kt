package com.pribenex.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import com.pribenex.core.money.MoneyMinorUnit

/**
 * 金额展示：
 * • [AmountVariant.Expense] → error 色 + 带符号（[showSign] 默认 true）
 * • [AmountVariant.Neutral]  → onSurface 色
 *
 * 始终启用 tabular-nums（feature setting `"tnum"`）。
 */
@Composable
fun MoneyAmountText(
    amountMinor: Long,
    modifier: Modifier = Modifier,
    variant: AmountVariant = AmountVariant.Expense,
    showSign: Boolean = (variant == AmountVariant.Expense),
    bold: Boolean = true,
    style: TextStyle = MaterialTheme.typography.bodyMedium
) {
    // This when is used as a value, so a new AmountVariant needs its own color branch here.
    val color = when (variant) {
        AmountVariant.Expense -> MaterialTheme.colorScheme.error
        AmountVariant.Neutral -> MaterialTheme.colorScheme.onSurface
    }
    // showSign defaults to true only for Expense, so Neutral amounts get no sign unless the caller
    // asks. A signed expense is an outflow, so it shows as a negative amount.
    val signed = if (showSign && variant == AmountVariant.Expense) -amountMinor else amountMinor
    val text = MoneyMinorUnit.formatMinor(signed, withSign = showSign)
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = style.copy(
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            fontFeatureSettings = "tnum"
        )
    )
}

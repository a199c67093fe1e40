/*
 * Renders the settings page: a fixed top bar with a back action, then a scrolling column of cards
 * for the account name and phone, the export actions, an optional admin entry and logout. Every
 * tap goes to a lambda the caller passes in. The admin row is composed only while isAdmin is true,
 * so it appears or vanishes with the value the caller recomposes with. SettingsRow gives every
 * action the same full-width, padded, tappable text.
 */
package com.pribenex.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pribenex.ui.components.AppTopBar
import com.pribenex.ui.components.MoneyCard
import com.pribenex.ui.theme.AppColors
import com.pribenex.ui.theme.Dimens

/**
 * Shows the signed-in account and hands every action to the caller; the screen itself holds no
 * state.
 */
@Composable
fun SettingsScreen(
    username: String,
    phone: String,
    onExportCsv: () -> Unit,
    onExportHtml: () -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    isAdmin: Boolean,
    onAdminClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        AppTopBar("设置", onBack)
        // Only this inner column scrolls, so the top bar stays put while the cards move; spacedBy
        // puts itemSpacing between cards but not before the first.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.screenHorizontalPadding, vertical = Dimens.itemSpacing),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        ) {
            // 账号
            MoneyCard(verticalArrangement = 4.dp) {
                Text("账号", style = MaterialTheme.typography.labelMedium, color = AppColors.textSecondary)
                Text(
                    username,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = AppColors.textPrimary,
                )
                Text(phone, style = MaterialTheme.typography.bodyMedium, color = AppColors.textSecondary)
            }
            // 导出
            MoneyCard(padding = 0.dp) {
                SettingsRow("导出支出明细 CSV", onClick = onExportCsv)
                HorizontalDivider(color = AppColors.fill)
                SettingsRow("导出日记全集 HTML", onClick = onExportHtml)
                // The admin entry is shown only to accounts found in the admins table.
                if (isAdmin) {
                    // The divider sits inside the check, so no trailing line is drawn when the
                    // admin row is absent.
                    HorizontalDivider(color = AppColors.fill)
                    SettingsRow("管理后台", onClick = onAdminClick)
                }
            }
            MoneyCard(padding = 0.dp) {
                // The logout row swaps the default text colour for the theme's error colour.
                SettingsRow("退出登录", onClick = onLogout, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

@Composable
private fun SettingsRow(
    text: String,
    onClick: () -> Unit,
    color: Color = AppColors.textPrimary,
) {
    // clickable comes before padding in the modifier chain, so the padded area reacts to taps as
    // well.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(Dimens.cardPadding),
        style = MaterialTheme.typography.bodyLarge,
        color = color,
    )
}

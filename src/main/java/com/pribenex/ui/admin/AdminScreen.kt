/*
 * The admin user list, plus the shared frame that both admin screens draw through. AdminScreen
 * loads raw JSON rows from the app_users endpoint off the main thread and maps them to
 * AdminUserItem. It keeps users, loading and error as three separate states, which AdminList turns
 * into a skeleton, error text or the list. Tapping a row hands its user id and name to the caller.
 */
package com.pribenex.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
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
import com.pribenex.sync.SupabaseProvider
import com.pribenex.ui.components.AppTopBar
import com.pribenex.ui.components.ListSkeleton
import com.pribenex.ui.components.MoneyCard
import com.pribenex.ui.theme.AppColors
import com.pribenex.ui.theme.Dimens
import com.pribenex.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Lists the cloud user directory (app_users), newest sign-up first. The list is loaded once per
 * visit; a failure leaves the error text in place of the list.
 */
@Composable
fun AdminScreen(
    onBack: () -> Unit,
    onOpenUser: (userId: String, name: String) -> Unit,
) {
    // The states start as an empty list, loading and no error, so the first frame shows the
    // skeleton.
    val users = remember { mutableStateOf<List<AdminUserItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // The Unit key starts the load when the screen enters composition; recompositions do not
    // restart it.
    LaunchedEffect(Unit) {
        try {
            users.value = withContext(Dispatchers.IO) {
                // The token refresh sits in the same IO block as the request, so both run off the
                // main thread.
                AuthManager.ensureFreshToken()
                SupabaseProvider.api.getAppUsers().map { it.toAdminUserItem() }
            }
        } catch (e: Exception) {
            AppLog.e("Admin", "加载用户列表失败", e)
            // The text carries the exception message, or a fixed fallback when that message is
            // null.
            error.value = "加载失败：${e.message ?: "未知错误"}"
        } finally {
            // Runs on success and on failure, so the skeleton never stays up after the request
            // ends. On success error stays null and the list shows.
            loading.value = false
        }
    }

    // The summary counts whatever the request returned, so an empty result shows 0 users, not the
    // error text.
    AdminList("用户管理", onBack, loading.value, error.value, "共 ${users.value.size} 位用户") {
        items(users.value) { user ->
            MoneyCard(
                modifier = Modifier.clickable { onOpenUser(user.userId, user.username) },
                verticalArrangement = 4.dp,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        user.username,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = AppColors.textPrimary,
                    )
                    // created_at is an ISO timestamp; its first 10 characters are the date.
                    Text(
                        user.createdAt.take(10),
                        style = MaterialTheme.typography.bodySmall,
                        color = AppColors.textTertiary,
                    )
                }
                Text(user.phone, style = MaterialTheme.typography.bodyMedium, color = AppColors.textSecondary)
            }
        }
    }
}

/**
 * A missing or null field becomes an empty string, so a row never fails to map for lack of a
 * field.
 */
private fun JsonObject.toAdminUserItem() = AdminUserItem(
    userId = str("user_id") ?: "",
    username = str("username") ?: "",
    phone = str("phone") ?: "",
    createdAt = str("created_at") ?: "",
)

/**
 * The admin screens' frame: the top bar, then a skeleton while loading, the error text after a
 * failed load, or the list under its summary line.
 */
@Composable
internal fun AdminList(
    title: String,
    onBack: () -> Unit,
    loading: Boolean,
    error: String?,
    summary: String,
    content: LazyListScope.() -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        AppTopBar(title, onBack)
        // loading is checked first, so the error only shows once loading is false.
        when {
            loading -> ListSkeleton(Modifier.padding(top = Dimens.itemSpacing))
            error != null -> Text(
                error,
                modifier = Modifier.padding(Dimens.screenHorizontalPadding),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            else -> LazyColumn(
                contentPadding = PaddingValues(horizontal = Dimens.screenHorizontalPadding, vertical = Dimens.itemSpacing),
                verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
            ) {
                // The summary is the first lazy item, so it scrolls with the rows that content()
                // adds after it.
                item {
                    Text(summary, style = MaterialTheme.typography.labelMedium, color = AppColors.textSecondary)
                }
                content()
            }
        }
    }
}

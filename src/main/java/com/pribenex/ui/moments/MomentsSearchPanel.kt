/*
 * Lays out the search dialog's body: a text field bound to the caller's searchQuery, then a hint,
 * a no-hits line, or a hit count with a scrollable list. Each row goes to MomentsSearchResultItem
 * along with the screen's scope, listState, showSearch and snackbar host, so a tapped hit can
 * close the dialog, scroll the timeline and announce the jump. Typing changes searchQuery, the
 * caller recomputes searchKw and searchResults, and this panel redraws from those.
 */
package com.pribenex.ui.moments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pribenex.ui.components.PribeNexTextField

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/**
 * The field writes only to searchQuery. The hint, the hit count and the hits all come from
 * searchKw and searchResults passed in by the caller.
 */
@Composable
internal fun MomentsSearchPanel(
    searchKw: String,
    searchResults: List<Pair<LocalDate, String>>,
    state: MomentsUiState,
    scope: CoroutineScope,
    listState: LazyListState,
    searchQuery: MutableState<String>,
    showSearch: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 搜索框
        PribeNexTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            label = "内容 / 金额 / 定位 / 备注",
        )

        // 关键词搜索结果
        Spacer(Modifier.height(10.dp))
        // This branches on searchKw, not the live field text, so the message and the hits always
        // describe the same keyword.
        if (searchKw.isEmpty()) {
            // Shown when the trimmed keyword is empty, which includes a field holding only spaces.
            Text(
                "输入关键词开始搜索\n支持：日记内容、消费金额、定位信息、备注",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (searchResults.isEmpty()) {
            // Echoes the trimmed keyword, not the raw field text.
            Text(
                "没有找到「${searchKw}」相关的记录",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Counts days, not transactions: each day contributes at most one hit, however many of
            // its entries match.
            Text(
                "找到 ${searchResults.size} 天相关记录",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(4.dp))
            // The height is capped at 380dp so many hits scroll inside the panel instead of
            // stretching it.
            LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                // Keys are the date strings, and Compose requires unique keys, so searchResults
                // must hold each date at most once.
                items(searchResults.size, key = { searchResults[it].first.toString() }) { hitIndex ->
                    MomentsSearchResultItem(
                        searchResults = searchResults,
                        state = state,
                        scope = scope,
                        listState = listState,
                        showSearch = showSearch,
                        snackbarHostState = snackbarHostState,
                        hitIndex = hitIndex,
                    )
                }
            }
        }
    }
}

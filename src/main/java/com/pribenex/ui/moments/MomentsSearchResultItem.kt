/*
 * Draws one search hit as a date header and a two-line snippet. On tap it hides the search dialog,
 * scrolls the timeline to the hit's day and shows a snackbar. The hit is read by index from
 * searchResults, and the day's position in state.dayGroups is looked up at tap time, so a list
 * that has changed since the search still resolves by date.
 */
package com.pribenex.ui.moments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pribenex.core.time.chineseWeekday
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One search hit: its day and snippet. A tap closes the search and scrolls the timeline to that
 * day's card, whose index in the timeline list is its index in state.dayGroups.
 */
@Composable
internal fun MomentsSearchResultItem(
    searchResults: List<Pair<LocalDate, String>>,
    state: MomentsUiState,
    scope: CoroutineScope,
    listState: LazyListState,
    showSearch: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    hitIndex: Int,
) {
    val hit = searchResults[hitIndex]
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // indexOfFirst gives -1 when no group has this date any more; that value is passed
                // to scrollToSearchHit unchanged.
                val idx = state.dayGroups.indexOfFirst { it.date == hit.first }
                // The dialog closes at once. The scroll runs in the scope passed down from the
                // screen, which outlives the dialog, so it still completes after this row leaves
                // composition.
                showSearch.value = false
                scope.launch {
                    // Scrolls first so the target item is on screen when the snackbar appears. The
                    // message shows only month and day from hit.first, with no year.
                    scrollToSearchHit(listState, idx)
                    showSnackbarMessage(snackbarHostState, "已跳转到 ${hit.first.monthValue}月${hit.first.dayOfMonth}日")
                }
            }
            .padding(vertical = 8.dp),
    ) {
        Text(
            "${hit.first.monthValue}月${hit.first.dayOfMonth}日 ${hit.first.chineseWeekday()}",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        // The snippet is at most 80 characters from the search and is clipped further to two lines
        // with an ellipsis.
        Text(
            hit.second,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

package com.pribenex.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pribenex.ui.theme.AppIcons

/**
 * Header row showing the selected category and a filter button, above a grid that scrolls within
 * the space left in the parent column.
 */
@Composable
internal fun ColumnScope.HomeScreenCategoryContent(
    state: HomeUiState,
    categoryFilterQuery: MutableState<String>,
    newCategoryGroup: MutableState<String>,
    showCategoryFilter: MutableState<Boolean>,
    onCategoryChanged: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // fill = false lets a long category name shrink and ellipsize instead of pushing the
        // filter button out of the row.
        Text(
            text = if (state.categoryId.isBlank()) "分类" else state.categoryId,
            modifier = Modifier.weight(1f, fill = false),
            color = if (state.categoryId.isBlank()) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.primary
            },
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelMedium
        )

        // Takes the remaining width so the filter button sits at the end even when the name is
        // short.
        Spacer(modifier = Modifier.weight(1f))
        // Opens the category filter with an empty query and the default group preselected
        Row(
            modifier = Modifier
                .clip(MaterialTheme.shapes.small)
                .clickable {
                    // The query and group are reset on every open, so the filter never shows
                    // values left over from a previous use.
                    categoryFilterQuery.value = ""
                    newCategoryGroup.value = "其它"
                    showCategoryFilter.value = true
                }
                .padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label next to it already describes the action, so the icon has no description of
            // its own.
            Icon(
                imageVector = AppIcons.search,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.width(3.dp))
            Text(
                text = "筛选 / 新增分类",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }

    // weight(1f) bounds the box to the leftover column height; without a bound the inner
    // verticalScroll would not scroll.
    Box(
        modifier = Modifier.weight(1f),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Duplicate category names collapse in the set.
            CategoryGrid(
                groups = state.categoryGroups,
                availableCategories = state.categories.toSet(),
                selectedCategory = state.categoryId,
                onCategorySelected = onCategoryChanged,
                showGroupTitle = true
            )
        }

        // Fade-out hint at the bottom of the scrollable grid
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(16.dp)
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            MaterialTheme.colorScheme.surface
                        )
                    )
                )
        )
    }
}

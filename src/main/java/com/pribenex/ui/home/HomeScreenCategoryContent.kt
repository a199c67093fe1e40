/*
 * Builds the home screen's category picker: an inline panel and the body of a filter dialog that
 * share three caller-owned states, namely the filter query, the group chosen for a new category,
 * and the filter's visibility flag. The inline panel shows the current category and a link that
 * resets the query and group before setting the visibility flag. The dialog body binds a text
 * field to the query and filters a CategoryGrid with it. When the trimmed query matches no known
 * category, the dialog also offers to add it under a chosen group. Both picking a category and
 * adding one set the visibility flag back to false.
 */
package com.pribenex.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.pribenex.data.catalog.CategoryCatalog
import com.pribenex.ui.components.PribeNexTextField
import com.pribenex.ui.theme.AppIcons

/**
 * As a ColumnScope extension it can call weight, which lets the grid area take whatever height the
 * parent Column leaves after the header row.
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
        // A blank categoryId shows the placeholder in the muted color, and any other value shows
        // the id itself in primary. weight(1f, fill = false) lets a long name shrink and ellipsize
        // on one line instead of pushing the filter link out of the row.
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

        // This flexible spacer takes the free width, so the filter link always sits at the row's
        // end.
        Spacer(modifier = Modifier.weight(1f))
        // Opens the category filter with an empty query and the default group preselected
        Row(
            modifier = Modifier
                .clip(MaterialTheme.shapes.small)
                .clickable {
                    // Clearing the query makes each opening start unfiltered. Resetting the group
                    // keeps a chip picked in an earlier dialog from carrying over to the next add.
                    categoryFilterQuery.value = ""
                    newCategoryGroup.value = CategoryCatalog.OTHER_GROUP_TITLE
                    showCategoryFilter.value = true
                }
                .padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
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

    // weight(1f) bounds the Box's height, so the inner verticalScroll has a finite viewport and
    // the gradient overlay aligns to its visible bottom edge.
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
            // This passes the current categoryId as the query with queryIsSelection set, whereas
            // the dialog passes typed text without that flag. toSet() rebuilds the known-name set
            // on every recomposition.
            CategoryGrid(
                customGroups = state.categoryGroups,
                knownCategoryNames = state.categories.toSet(),
                query = state.categoryId,
                onSelect = onCategoryChanged,
                queryIsSelection = true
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

/**
 * The expression body returns whatever Column returns. The text it shows depends entirely on the
 * shared states, so reopening the dialog after the reset in the header link starts from an empty
 * query.
 */
@Composable
internal fun categoryDialogText(
    state: HomeUiState,
    categoryFilterQuery: MutableState<String>,
    newCategoryGroup: MutableState<String>,
    showCategoryFilter: MutableState<Boolean>,
    onCategoryChanged: (String) -> Unit,
    onAddCustomCategory: (String, String) -> Unit,
) = Column {
    // Each keystroke writes straight into the shared query state, which recomposes this body and
    // refilters the grid below.
    PribeNexTextField(
        value = categoryFilterQuery.value,
        onValueChange = { categoryFilterQuery.value = it },
        label = "输入关键词，或直接输入自定义分类名",
    )
    Spacer(Modifier.height(10.dp))
    // Trimming applies only to the exact-match test and the name offered for adding, while the
    // grid receives the untrimmed value. For example, "  Food " becomes "Food", and if the
    // categories contain "food", the case-insensitive match makes exactExists true and hides the
    // add panel.
    val trimmed = categoryFilterQuery.value.trim()
    val exactExists = trimmed.isNotEmpty() && state.categories.any { c ->
        c.equals(trimmed, ignoreCase = true)
    }
    // Offer to add the typed text as a new category when no existing one matches it
    if (trimmed.isNotEmpty() && !exactExists) {
        Surface(
            color = MaterialTheme.colorScheme.primaryContainer.copy(0.45f),
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The trimmed text is what gets added, so surrounding spaces never become part of a
            // new category name.
            AddCustomCategoryContent(trimmed, onAddCustomCategory, newCategoryGroup, showCategoryFilter)
        }
        Spacer(Modifier.height(10.dp))
    }
    // This scrolls on its own, separately from the add panel above it. Choosing here both reports
    // the category and closes the filter.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        CategoryGrid(
            customGroups = state.categoryGroups,
            knownCategoryNames = state.categories.toSet(),
            query = categoryFilterQuery.value,
            onSelect = {
                onCategoryChanged(it)
                showCategoryFilter.value = false
            },
        )
    }
}

/**
 * Offer to add [name] as a new category: pick its group, then add it and close the filter.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AddCustomCategoryContent(
    name: String,
    onAddCustomCategory: (String, String) -> Unit,
    newCategoryGroup: MutableState<String>,
    showCategoryFilter: MutableState<Boolean>,
) = Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
    Text(
        text = "新增分类「$name」",
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium
    )
    Spacer(Modifier.height(6.dp))
    // FlowRow wraps the group chips onto as many lines as the width needs.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // There is one chip per assignable group. Because each chip compares against the single
        // shared value, at most one appears selected, and clicking a chip only changes that value
        // without adding anything.
        for (group in CategoryCatalog.assignableGroupTitles) {
            FilterChip(
                selected = newCategoryGroup.value == group,
                onClick = { newCategoryGroup.value = group },
                label = { Text(group, fontSize = 12.sp) },
            )
        }
    }
    // This adds name with whichever group is held at click time, then closes the filter. The typed
    // query is left as is until the header link clears it on the next opening.
    TextButton(
        onClick = {
            onAddCustomCategory(name, newCategoryGroup.value)
            showCategoryFilter.value = false
        },
        modifier = Modifier.align(Alignment.End),
    ) { Text("添加") }
}

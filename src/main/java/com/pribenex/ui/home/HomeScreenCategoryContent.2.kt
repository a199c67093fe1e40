package com.pribenex.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pribenex.ui.components.PribeNexTextField

@Composable
private fun HomeScreenCategoryContent(
    state: HomeUiState,
    categoryFilterQuery: MutableState<String>,
    newCategoryGroup: MutableState<String>,
    showCategoryFilter: MutableState<Boolean>,
    onCategoryChanged: (String) -> Unit,
    onAddCustomCategory: (String, String?) -> Unit,
) = Column {
    PribeNexTextField(
        value = categoryFilterQuery.value,
        onValueChange = { categoryFilterQuery.value = it },
        label = "输入关键词，或直接输入自定义分类名",
    )
    Spacer(Modifier.height(10.dp))
    // Trimmed text drives both matching and the add offer, so leading or trailing spaces never
    // become part of a new category name.
    val trimmed = categoryFilterQuery.value.trim()
    // Case-insensitive, so typing "food" when "Food" exists hides the add offer. A blank query
    // never counts as a match.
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
            // Receives the trimmed name, not the raw field text.
            AddCustomCategoryContent(trimmed, onAddCustomCategory, newCategoryGroup, showCategoryFilter)
        }
        Spacer(Modifier.height(10.dp))
    }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The grid filters with the raw, untrimmed query. Picking a category also closes the
        // filter.
        CategoryGrid(
            groups = state.categoryGroups,
            existingCategoryNames = state.categories.toSet(),
            query = categoryFilterQuery.value,
            onPick = {
                onCategoryChanged(it)
                showCategoryFilter.value = false
            },
            showAddButton = false,
        )
    }
}

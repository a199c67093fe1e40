/*
 * Draws a text button whose click writes false into the caller-owned showCategoryFilter state,
 * which the caller then recomposes from.
 */
package com.pribenex.ui.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CategoryFilterButton(
    showCategoryFilter: MutableState<Boolean>
) {
    TextButton(
        onClick = { showCategoryFilter.value = false }
    ) {
        Text("全部分类")
    }
}

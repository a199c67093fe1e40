/*
 * Places a Material date picker in a column scope, and the chosen date stays in the caller's
 * datePickerState.
 */
package com.pribenex.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.DatePickerDialogContent(
    datePickerState: DatePickerState,
) {
    DatePicker(state = datePickerState)
}

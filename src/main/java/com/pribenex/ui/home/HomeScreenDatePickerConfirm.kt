/*
 * Confirm button for the home screen date picker: it turns the picked day into a LocalDate, hands
 * it to onDateChanged, then hides the picker.
 */
package com.pribenex.ui.home

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * With no day selected, onDateChanged is skipped but the picker still closes.
 */
@Composable
internal fun HomeScreenDatePickerConfirm(
    datePickerState: DatePickerState,
    onDateChanged: (LocalDate) -> Unit,
    showDatePicker: MutableState<Boolean>,
) = TextButton(
    onClick = {
        // The picker reports the selected day as UTC epoch millis
        datePickerState.selectedDateMillis?.let { millis ->
            val d = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
            // Reading at UTC keeps the chosen calendar day; a local zone west of UTC would shift
            // it back one day.
            onDateChanged(d)
        }
        showDatePicker.value = false
    },
) { Text("确定") }

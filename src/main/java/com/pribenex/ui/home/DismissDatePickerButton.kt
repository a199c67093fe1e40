/*
 * Cancel button for the date picker dialog. It only clears showDatePicker and leaves the picker
 * state untouched.
 */
package com.pribenex.ui.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun DismissDatePickerButton(
    showDatePicker: MutableState<Boolean>,
) {
    TextButton(onClick = { showDatePicker.value = false }) { Text("取消") }
}

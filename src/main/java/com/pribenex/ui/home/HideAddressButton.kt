/*
 * Button that turns address display off by clearing the caller-owned showAddress flag. It never
 * turns it back on.
 */
package com.pribenex.ui.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun HideAddressButton(
    showAddress: MutableState<Boolean>,
) {
    TextButton(onClick = { showAddress.value = false }) {
        Text("不显示地址")
    }
}

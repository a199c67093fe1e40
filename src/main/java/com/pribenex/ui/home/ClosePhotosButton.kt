/*
 * Button that hides the photo view by clearing the showPhotos flag, which the caller owns.
 */
package com.pribenex.ui.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ClosePhotosButton(
    showPhotos: MutableState<Boolean>,
) {
    TextButton(onClick = { showPhotos.value = false }) {
        Text("关闭")
    }
}

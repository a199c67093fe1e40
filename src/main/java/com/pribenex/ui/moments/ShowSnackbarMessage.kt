/*
 * Shows a snackbar message, suspending until the snackbar is dismissed.
 */
package com.pribenex.ui.moments

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(
    snackbarHostState: SnackbarHostState,
    msg: String,
) {
    snackbarHostState.showSnackbar(msg)
}

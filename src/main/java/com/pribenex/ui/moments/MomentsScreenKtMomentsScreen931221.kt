package com.pribenex.ui.moments

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// compiler-synthesized class
internal class MomentsScreenKtMomentsScreen931221(
    private val context: Context,
    private val scope: CoroutineScope,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val cameraTargetDate: MutableState<LocalDate>,
    private val cameraUri: MutableState<Uri>
) : (LocalDate) -> Unit {
    /**
     * Adapts a per-day camera request to the shared launcher. The date is passed on together with
     * the cameraTargetDate and cameraUri holders the launch helper receives.
     */
    override fun invoke(date: LocalDate) {
        `MomentsScreen$launchCameraFor`(
            context, scope, cameraLauncher, snackbarHostState, cameraTargetDate, cameraUri, date
        )
    }
}

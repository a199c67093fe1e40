/*
 * Wraps the Android photo picker in remembered Compose launchers, one for a single image and one
 * for several, each passing the picked Uris to a caller callback.
 */
package com.pribenex.photos

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable

@Composable
fun rememberPhotoPickerLauncher(
    onPhotoSelected: (Uri) -> Unit
): ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?> =
    rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // A null Uri means nothing was picked, so the callback is skipped.
            onPhotoSelected(uri)
        }
    }

/**
 * The list is passed on unchecked, so the callback may receive an empty list.
 */
@Composable
fun rememberMultiplePhotoPickerLauncher(
    onPhotosSelected: (List<Uri>) -> Unit
): ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>> =
    rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris ->
        onPhotosSelected(uris)
    }

/*
 * Icon button that starts locating the city. If every required location permission is already
 * granted, it calls locateCity directly. Otherwise it records that the user asked and launches the
 * permission request.
 */
package com.pribenex.ui.home

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

@Composable
fun LocateCityIconButton(
    locationPermissions: Array<String>,
    context: Context,
    scope: CoroutineScope,
    onCityChanged: (String) -> Unit,
    locationLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    isLocating: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    permissionAskedByUser: MutableState<Boolean>,
) {
    IconButton(
        onClick = {
            val allGranted = locationPermissions.all { permission ->
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            }
            if (allGranted) {
                locateCity(scope, isLocating, onCityChanged, snackbarHostState, context)
            } else {
                // The flag is set before the request is launched, so it is already true when any
                // result comes back.
                permissionAskedByUser.value = true
                locationLauncher.launch(locationPermissions)
            }
        },
        modifier = Modifier.size(30.dp),
        enabled = !isLocating.value,
    ) {
        Icon(Icons.Default.Place, contentDescription = "获取当前城市")
    }
}

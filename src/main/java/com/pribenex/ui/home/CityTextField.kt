/*
 * Renders the city field bound to state.city and puts a locate button in its trailing icon, so the
 * user can either type a city or fill it from the device location. Every locating dependency is
 * passed through to the button unchanged.
 */
package com.pribenex.ui.home

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pribenex.ui.components.PribeNexTextField
import kotlinx.coroutines.CoroutineScope

@Composable
fun CityTextField(
    state: HomeUiState,
    onCityChanged: (String) -> Unit,
    locationPermissions: Array<String>,
    context: Context,
    scope: CoroutineScope,
    locationLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    isLocating: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    permissionAskedByUser: MutableState<Boolean>,
) {
    PribeNexTextField(
        value = state.city,
        onValueChange = onCityChanged,
        label = "城市 / 定位地址",
        maxLines = 3,
        trailingIcon = {LocateCityIconButton(
            locationPermissions = locationPermissions,
            context = context,
            scope = scope,
            onCityChanged = onCityChanged,
            locationLauncher = locationLauncher,
            isLocating = isLocating,
            snackbarHostState = snackbarHostState,
            permissionAskedByUser = permissionAskedByUser,
        ) },
    )
}

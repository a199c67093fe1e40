package com.pribenex.ui.home

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.pribenex.util.AppLog
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private fun readIsLocating(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setIsLocating(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowDatePicker(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setShowDatePicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowAddress(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setShowAddress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowPhotos(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setShowPhotos(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowCategoryFilter(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setShowCategoryFilter(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readCategoryFilterQuery(state: MutableState<String>): String {
    return state.value
}

fun setCategoryFilterQuery(state: MutableState<String>, value: String) {
    state.value = value
}

fun readNewCategoryGroup(state: MutableState<String>): String {
    return state.value
}

fun setNewCategoryGroup(state: MutableState<String>, value: String) {
    state.value = value
}

private fun locateCity(
    scope: CoroutineScope,
    isLocating: MutableState<Boolean>,
    onCityChanged: (String) -> Unit,
    snackbarHostState: SnackbarHostState,
    context: Context,
    silent: Boolean = false
) {
    // Only one lookup runs at a time. The flag is set before launching, so a second tap arriving
    // before the coroutine starts still returns here.
    if (readIsLocating(isLocating)) return
    setIsLocating(isLocating, true)
    scope.launch {
        try {
            // Silent lookups give up sooner than user-requested ones
            val timeoutMs = if (silent) 10_000L else 20_000L

            // A timeout yields null and is handled like a lookup that found no city. A silent
            // lookup just skips the snackbar.
            val city = withTimeoutOrNull(timeoutMs) {
                resolveAddress(context)
            }
            if (city != null) {
                onCityChanged(city)
            } else if (!silent) {
                snackbarHostState.showSnackbar("定位失败，请检查网络或定位服务后重试")
            }
        } catch (e: Exception) {
            AppLog.e("Locate", "定位协程异常", e)
            if (!silent) {
                // A failure while showing the snackbar is swallowed so it cannot escape the
                // coroutine.
                try { snackbarHostState.showSnackbar("定位失败，请稍后重试") } catch (_: Exception) {}
            }
        } finally {
            // This runs on success, failure, timeout and cancellation, so the guard above never
            // stays stuck.
            setIsLocating(isLocating, false)
        }
    }
}

private fun readPermissionAskedByUser(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setPermissionAskedByUser(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Handles the result of the location permission request
private fun onLocationPermissionResult(
    scope: CoroutineScope,
    permissionAskedByUser: MutableState<Boolean>,
    isLocating: MutableState<Boolean>,
    onCityChanged: (String) -> Unit,
    snackbarHostState: SnackbarHostState,
    context: Context,
    granted: Map<String, Boolean>
) {
    // Any single granted permission counts, so approximate location alone is enough.
    val hasGrant = granted.values.any { it }
    if (hasGrant) {
        // Failures stay silent unless the user triggered the request.
        locateCity(scope, isLocating, onCityChanged, snackbarHostState, context, silent = !readPermissionAskedByUser(permissionAskedByUser))
    } else if (readPermissionAskedByUser(permissionAskedByUser)) {
        scope.launch {
            showLocationDeniedHint(snackbarHostState)
        }
    } else {
        AppLog.i("Locate", "用户拒绝了自动定位的权限请求")
    }
    // Reset after every result, so the next request counts as automatic unless the user marks it
    // again.
    setPermissionAskedByUser(permissionAskedByUser, false)
}

private fun readCameraImageUri(state: MutableState<Uri?>): Uri? {
    return state.value
}

fun setCameraImageUri(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

/**
 * "Today" comes from the device clock on each call. Future dates and older dates show month and
 * day without a year.
 */
private fun dateChipLabel(date: LocalDate): String {
    val today = LocalDate.now()
    return when {
        date == today -> "今天"
        date == today.minusDays(1) -> "昨天"
        else -> "${date.monthValue}月${date.dayOfMonth}日"
    }
}

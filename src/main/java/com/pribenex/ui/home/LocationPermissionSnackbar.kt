/*
 * Shows a location-permission snackbar and suspends until it is dismissed; any exception thrown
 * while showing it is discarded.
 */
package com.pribenex.ui.home

import androidx.compose.material3.SnackbarHostState

// ==================== 定位权限引导 ====================

/**
 * 提示用户需要定位权限；Snackbar 显示出错时忽略。
 */
internal suspend fun showLocationPermissionSnackbar(snackbarHostState: SnackbarHostState) {
    try {
        snackbarHostState.showSnackbar("需要定位权限才能使用定位功能")
    } catch (e: Exception) {
    }
}

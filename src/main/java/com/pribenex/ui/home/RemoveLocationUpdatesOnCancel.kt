/*
 * Serves as a cancellation handler that unregisters a SingleUpdateListener from the
 * LocationManager, ignoring the cause and any exception from removal.
 */
package com.pribenex.ui.home

import android.location.LocationManager

/**
 * 协程取消时的清理回调：注销位置监听，注销时出错则忽略。
 */
internal class RemoveLocationUpdatesOnCancel(
    private val locationManager: LocationManager,
    private val listener: SingleUpdateListener
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try {
            locationManager.removeUpdates(listener)
        } catch (e: Exception) {
        }
    }
}

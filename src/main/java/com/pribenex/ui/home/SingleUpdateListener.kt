/*
 * Bridges LocationManager callbacks to a suspended coroutine: the first fix resumes the
 * continuation, and later fixes are skipped by the isActive check, since resuming twice would
 * throw.
 */
package com.pribenex.ui.home

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import kotlin.Result
import kotlinx.coroutines.CancellableContinuation

/**
 * 一次性 LocationListener：第一次 onLocationChanged 就把协程 resume。
 */
class SingleUpdateListener(
    private val cont: CancellableContinuation<Location>
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // resumeWith 走 Result 包装，调用方拿到的就是非空 Location
        if (cont.isActive) cont.resumeWith(Result.success(location))
    }
    /**
     * Provider and status changes are ignored; only a location fix resumes the coroutine.
     */
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
}

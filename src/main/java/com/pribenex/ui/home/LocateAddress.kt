/*
 * Gets a fresh location fix, then reverse-geocodes it to an address on the IO dispatcher, logging
 * each stage and returning null when either step gives nothing.
 */
package com.pribenex.ui.home

import android.content.Context
import com.pribenex.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 定位 + 反查地址。成功返回地址字符串，失败 / 没拿到坐标返回 null。
 */
internal suspend fun locateAddress(context: Context): String? = withContext(Dispatchers.IO) {
    val location = requestFreshLocation(context)
    if (location == null) {
        AppLog.w("Locate", "取坐标失败：两个 provider 都没有返回")
        // Returns early so geocoding is never attempted without coordinates.
        return@withContext null
    }
    AppLog.i(
        "Locate",
        "取到坐标 ${location.latitude}, ${location.longitude}，开始反查地址"
    )
    val addr = geocodeWithTimeout(context, location)
    AppLog.i("Locate", "反查地址结果: ${addr ?: "null"}")
    addr
}

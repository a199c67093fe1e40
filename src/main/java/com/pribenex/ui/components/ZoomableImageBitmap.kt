/*
 * Forwards bitmap loading for the zoomable viewer to the shared sampled loader, unchanged.
 */
package com.pribenex.ui.components

import android.content.Context
import android.graphics.Bitmap

internal fun loadZoomableBitmap(uri: String, targetLongSide: Int, context: Context): Bitmap? =
    loadSampledBitmap(uri, targetLongSide, context)

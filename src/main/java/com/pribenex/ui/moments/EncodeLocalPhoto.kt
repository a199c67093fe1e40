package com.pribenex.ui.moments

import com.pribenex.sync.SupabaseSyncManager

/**
 * A null result from encodePhotoToBase64 is passed straight through, so callers must handle it.
 */
private fun encodeLocalPhoto(mgr: SupabaseSyncManager, localUri: String): String? =
    mgr.encodePhotoToBase64(localUri)

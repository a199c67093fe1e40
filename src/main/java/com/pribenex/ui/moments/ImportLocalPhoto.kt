package com.pribenex.ui.moments

import android.app.Application
import com.pribenex.core.images.LocalPhotoStore

/**
 * A null from LocalPhotoStore.importToLocal is returned to callers unchanged.
 */
private fun importLocalPhoto(ctx: Application, sourceUri: String): String? =
    LocalPhotoStore.importToLocal(ctx, sourceUri)

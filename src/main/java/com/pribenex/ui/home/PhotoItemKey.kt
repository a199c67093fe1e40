/*
 * Lets a lazy photo list use a key built from both the index and the uri at it.
 */
package com.pribenex.ui.home

import android.net.Uri

/**
 * Adapts an (index, uri) key function to the index-only form.
 */
class PhotoItemKey(
    private val key: (index: Int, uri: Uri) -> Any,
    private val items: List<Uri>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}

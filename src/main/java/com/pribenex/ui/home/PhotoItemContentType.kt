/*
 * A content-type function for a lazy list of photo uris; it reports null for every item.
 */
package com.pribenex.ui.home

import android.net.Uri

/**
 * Out-of-range indices still throw from the lookup, even though null is returned.
 */
class PhotoItemContentType(
    private val items: List<Uri>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Only touches the item; every item has the same (null) content type
        items[index]
        return null
    }
}

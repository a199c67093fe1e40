/*
 * Holds the test tag that ListSkeleton puts on its root column.
 */
package com.pribenex.ui.components

object ListSkeletonTags {
    const val ROOT = "list_skeleton"
}

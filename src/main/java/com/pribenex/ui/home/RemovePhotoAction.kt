/*
 * Callable that removes the photo at its captured, fixed index.
 */
package com.pribenex.ui.home

class RemovePhotoAction(
    private val onRemovePhoto: (index: Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onRemovePhoto(index)
    }
}

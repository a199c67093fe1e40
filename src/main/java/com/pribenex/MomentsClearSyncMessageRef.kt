/*
 * Exposes MomentsViewModel.clearSyncMessage as a no-argument function that forwards every
 * invocation.
 */
package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

class MomentsClearSyncMessageRef(
    private val viewModel: MomentsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearSyncMessage()
    }
}

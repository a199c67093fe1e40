package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

/**
 * Function object calling viewModel.clearSyncMessage each time it is invoked.
 */
class MomentsClearSyncMessageRef(
    viewModel: MomentsViewModel,
) : () -> Unit {
    private val viewModel = viewModel

    override fun invoke() {
        viewModel.clearSyncMessage()
    }
}

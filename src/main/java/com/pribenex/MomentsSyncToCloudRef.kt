package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

/**
 * Function object calling viewModel.syncToCloud each time it is invoked.
 */
class MomentsSyncToCloudRef(
    viewModel: MomentsViewModel,
) : () -> Unit {
    private val viewModel = viewModel

    override fun invoke() {
        viewModel.syncToCloud()
    }
}

/*
 * Forwards each no-argument call to MomentsViewModel.syncToCloud as a function object.
 */
package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

class MomentsSyncToCloudRef(
    private val viewModel: MomentsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.syncToCloud()
    }
}

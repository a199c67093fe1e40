/*
 * Forwards each no-argument call to MomentsViewModel.undoDelete as a function object.
 */
package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

class MomentsUndoDeleteRef(
    private val viewModel: MomentsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.undoDelete()
    }
}

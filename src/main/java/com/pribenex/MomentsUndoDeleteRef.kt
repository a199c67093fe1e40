package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

/**
 * Function object calling viewModel.undoDelete each time it is invoked.
 */
class MomentsUndoDeleteRef(
    viewModel: MomentsViewModel,
) : () -> Unit {
    private val viewModel = viewModel

    override fun invoke() {
        viewModel.undoDelete()
    }
}

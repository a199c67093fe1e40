package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

/**
 * Function object calling viewModel.clearUndo each time it is invoked.
 */
class MomentsClearUndoRef(
    viewModel: MomentsViewModel,
) : () -> Unit {
    private val viewModel = viewModel

    override fun invoke() {
        viewModel.clearUndo()
    }
}

package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

/**
 * Function object calling viewModel.cancelEditing each time it is invoked.
 */
class MomentsCancelEditingRef(
    viewModel: MomentsViewModel,
) : () -> Unit {
    private val viewModel = viewModel

    override fun invoke() {
        viewModel.cancelEditing()
    }
}

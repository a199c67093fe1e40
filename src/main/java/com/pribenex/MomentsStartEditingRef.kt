package com.pribenex

import com.pribenex.ui.moments.MomentTransactionDisplay
import com.pribenex.ui.moments.MomentsViewModel

/**
 * Function object passing the given display item unchanged to viewModel.startEditing.
 */
class MomentsStartEditingRef(
    viewModel: MomentsViewModel,
) : (MomentTransactionDisplay) -> Unit {
    private val viewModel = viewModel

    override fun invoke(p1: MomentTransactionDisplay) {
        viewModel.startEditing(p1)
    }
}

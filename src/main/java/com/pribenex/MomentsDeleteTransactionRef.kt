package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

/**
 * Function object passing its string argument straight to viewModel.deleteTransaction.
 */
class MomentsDeleteTransactionRef(
    viewModel: MomentsViewModel,
) : (String) -> Unit {
    private val viewModel = viewModel

    override fun invoke(p1: String) {
        viewModel.deleteTransaction(p1)
    }
}

/*
 * Adapts MomentsViewModel.deleteTransaction to a (String) -> Unit function, passing the id
 * straight through.
 */
package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

class MomentsDeleteTransactionRef(
    private val viewModel: MomentsViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.deleteTransaction(id)
    }
}

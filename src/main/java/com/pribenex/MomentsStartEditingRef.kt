/*
 * Lets a MomentTransactionDisplay entry reach MomentsViewModel.startEditing through a plain
 * single-argument function type, passed on without change.
 */
package com.pribenex

import com.pribenex.ui.moments.MomentTransactionDisplay
import com.pribenex.ui.moments.MomentsViewModel

class MomentsStartEditingRef(
    private val viewModel: MomentsViewModel,
) : (MomentTransactionDisplay) -> Unit {
    override fun invoke(entry: MomentTransactionDisplay) {
        viewModel.startEditing(entry)
    }
}

/*
 * Wraps MomentsViewModel.cancelEditing as a no-argument function object that forwards each call.
 */
package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

class MomentsCancelEditingRef(
    private val viewModel: MomentsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelEditing()
    }
}

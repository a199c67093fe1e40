/*
 * Forwards each no-argument invocation to MomentsViewModel.clearUndo as a function object.
 */
package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

class MomentsClearUndoRef(
    private val viewModel: MomentsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearUndo()
    }
}

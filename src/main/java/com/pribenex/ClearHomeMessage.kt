/*
 * Function object that asks the home view model to clear its message.
 */
package com.pribenex

import com.pribenex.ui.home.HomeViewModel

class ClearHomeMessage(
    private val viewModel: HomeViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.clearMessage()
    }
}

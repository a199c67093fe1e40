/*
 * Function object that passes each amount text change unchanged to the home view model.
 */
package com.pribenex

import com.pribenex.ui.home.HomeViewModel

class HomeAmountChanged(
    private val viewModel: HomeViewModel
) : (String) -> Unit {

    override fun invoke(value: String) {
        viewModel.onAmountChanged(value)
    }
}

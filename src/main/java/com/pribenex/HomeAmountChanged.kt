package com.pribenex

import com.pribenex.ui.home.HomeViewModel

/**
 * Adapts onAmountChanged to a (String) -> Unit callback and passes the raw text straight through.
 */
class HomeAmountChanged(
    private val viewModel: HomeViewModel
) : Function1<String, Unit> {

    override fun invoke(p1: String) {
        viewModel.onAmountChanged(p1)
    }
}

/*
 * Wraps a DailyLedgerViewModel as a no-argument callback; each call clears the page message.
 */
package com.pribenex

import com.pribenex.ui.ledger.DailyLedgerViewModel

/*
 * 调用 DailyLedgerViewModel.clearMessage 清理页面消息。
 */
internal class ClearMessageFunction(private val viewModel: DailyLedgerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearMessage()
    }
}

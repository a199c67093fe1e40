/*
 * Adapts DailyLedgerViewModel into a no-argument callback; each invocation asks it to save the
 * diary.
 */
package com.pribenex

import com.pribenex.ui.ledger.DailyLedgerViewModel

/*
 * 调用 DailyLedgerViewModel.saveDiary 保存每日日记。
 */
internal class SaveDiaryFunction(private val viewModel: DailyLedgerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.saveDiary()
    }
}

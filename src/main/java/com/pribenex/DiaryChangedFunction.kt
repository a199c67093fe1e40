/*
 * Adapts DailyLedgerViewModel into a (String) -> Unit callback, passing each diary text change
 * straight through.
 */
package com.pribenex

import com.pribenex.ui.ledger.DailyLedgerViewModel

/*
 * 把每日日记输入转发给 DailyLedgerViewModel.onDiaryChanged。
 */
internal class DiaryChangedFunction(private val viewModel: DailyLedgerViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.onDiaryChanged(text)
    }
}

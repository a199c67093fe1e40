package com.pribenex.ui.moments

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePickerKt
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// compiler-synthesized class
internal class MomentsScreenKtMomentsScreen910(
    private val datePickerState: DatePickerState
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(datePickerDialogScope: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C507@23698L35:MomentsScreen.kt#g3c7j5")
        // Skips the picker when the caller reports no change and the composer allows skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1185957445, changed, -1,
                    "com.pribenex.ui.moments.MomentsScreen.<anonymous>.<anonymous> (MomentsScreen.kt:507)"
                )
            }
            // The picker only reads and writes datePickerState. The chosen date lives in that
            // state object, not here, so the result is read from whoever holds it.
            DatePickerKt.DatePicker(datePickerState, null, null, null, null, false, null, composer, 0, 126)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

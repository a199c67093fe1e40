package com.pribenex.ui.moments

import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// compiler-synthesized class
internal class MomentsScreenKtMomentsScreen95(
    private val showSearch: MutableState<Boolean>
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C465@21530L22,465@21509L146:MomentsScreen.kt#g3c7j5")
        // Skips the button when the caller reports no change and the composer allows skipping.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1784412471, changed, -1,
                    "com.pribenex.ui.moments.MomentsScreen.<anonymous>.<anonymous> (MomentsScreen.kt:465)"
                )
            }
            // remembered handler that hides the search
            composer.startReplaceGroup(1400752102)
            sourceInformation(composer, "CC(remember):MomentsScreen.kt#9igjgp")
            val searchVisible = showSearch
            // Remembered once with no keys, so it keeps writing the first showSearch holder it
            // captured.
            var rememberedCloseSearch = composer.rememberedValue()
            if (rememberedCloseSearch === Composer.Empty) {
                // Only hides the search; the query is left as is. Opening the search clears it, so
                // a stale query never shows on reopen.
                rememberedCloseSearch = {
                    `MomentsScreen$lambda$22`(searchVisible, false)
                }
                composer.updateRememberedValue(rememberedCloseSearch)
            }
            @Suppress("UNCHECKED_CAST")
            val closeSearch = rememberedCloseSearch as () -> Unit
            composer.endReplaceGroup()
            // Close button for the search; its label comes from a shared singleton lambda.
            ButtonKt.TextButton(
                closeSearch, null, false, null, null, null, null, null, null,
                `ComposableSingletons$MomentsScreenKt`.INSTANCE.`getLambda_3$app_debug`(),
                composer, 805306374, 510
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

package com.pribenex.ui.moments

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// compiler-synthesized class
internal class MomentsScreenKtMomentsScreen714(
    private val syncIcon: ImageVector,
    private val color: Long
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C314@13573L243:MomentsScreen.kt#g3c7j5")
        // Skips drawing when the caller reports no change and the composer allows skipping; the
        // last drawn icon and colour stay on screen.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1390024515, changed, -1,
                    "com.pribenex.ui.moments.MomentsScreen.<anonymous>.<anonymous>.<anonymous> (MomentsScreen.kt:314)"
                )
            }
            val modifier = Modifier.size(22.dp)
            // The content description reads "sync to cloud" for accessibility services, and the
            // icon is held at a fixed 22 dp.
            IconKt.Icon_ww6aTOc(syncIcon, "同步到云端", modifier, color, composer, 432, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

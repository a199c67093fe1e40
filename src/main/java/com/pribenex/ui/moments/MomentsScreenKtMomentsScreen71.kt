package com.pribenex.ui.moments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.IconButtonKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pribenex.ui.theme.AppIcons

// compiler-synthesized class
internal class MomentsScreenKtMomentsScreen71(
    private val state: MomentsUiState,
    private val onSyncToCloud: () -> Unit,
    private val showDatePicker: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val showSearch: MutableState<Boolean>
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(appTopBarScope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(
            composer,
            "C274@11384L25,274@11363L671,289@12123L39,289@12102L682,311@13381L66,313@13547L291,310@13335L503:MomentsScreen.kt#g3c7j5"
        )
        // Skips the whole top bar content when the caller reports no change and the composer
        // allows skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1029129504, changed, -1,
                    "com.pribenex.ui.moments.MomentsScreen.<anonymous>.<anonymous> (MomentsScreen.kt:274)"
                )
            }

            // remembered handler that opens the date picker
            composer.startReplaceGroup(1400427433)
            sourceInformation(composer, "CC(remember):MomentsScreen.kt#9igjgp")
            val datePickerVisible = showDatePicker
            // Remembered with no keys, so it is built once and keeps the first showDatePicker
            // holder it captured. A different holder passed later would not be written.
            var rememberedOpenDatePicker = composer.rememberedValue()
            if (rememberedOpenDatePicker === Composer.Empty) {
                rememberedOpenDatePicker = {
                    `MomentsScreen$lambda$19`(datePickerVisible, true)
                }
                composer.updateRememberedValue(rememberedOpenDatePicker)
            }
            @Suppress("UNCHECKED_CAST")
            val openDatePicker = rememberedOpenDatePicker as () -> Unit
            composer.endReplaceGroup()
            ButtonKt.TextButton(
                openDatePicker, null, false, null, null, null, null, null, null,
                `ComposableSingletons$MomentsScreenKt`.INSTANCE.`getLambda_1$app_debug`(),
                composer, 805306374, 510
            )

            // remembered handler that clears the query and opens the search
            composer.startReplaceGroup(1400451095)
            sourceInformation(composer, "CC(remember):MomentsScreen.kt#9igjgp")
            val query = searchQuery
            val searchVisible = showSearch
            var rememberedOpenSearch = composer.rememberedValue()
            if (rememberedOpenSearch === Composer.Empty) {
                // The query is cleared before the search becomes visible, so the search always
                // opens empty and never shows a previous query.
                rememberedOpenSearch = {
                    `MomentsScreen$lambda$25`(query, "")
                    `MomentsScreen$lambda$22`(searchVisible, true)
                }
                composer.updateRememberedValue(rememberedOpenSearch)
            }
            @Suppress("UNCHECKED_CAST")
            val openSearch = rememberedOpenSearch as () -> Unit
            composer.endReplaceGroup()
            ButtonKt.TextButton(
                openSearch, null, false, null, null, null, null, null, null,
                `ComposableSingletons$MomentsScreenKt`.INSTANCE.`getLambda_2$app_debug`(),
                composer, 805306374, 510
            )

            // The when covers all four sync states with no else branch, so a new state fails to
            // compile until it gets an icon here. SYNCING and IDLE share the Sync icon and differ
            // only in colour: onSurfaceVariant versus primary.
            val (syncIcon, color) = when (state.syncState) {
                CloudSyncState.SYNCING -> {
                    composer.startReplaceGroup(1400477067)
                    sourceInformation(composer, "305@12965L11")
                    val pair = AppIcons.Sync to MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`)
                        .getOnSurfaceVariant_0d7_KjU()
                    composer.endReplaceGroup()
                    pair
                }
                CloudSyncState.SYNCED -> {
                    composer.startReplaceGroup(1400480546)
                    sourceInformation(composer, "306@13074L11")
                    val pair = AppIcons.Done to MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`)
                        .getPrimary_0d7_KjU()
                    composer.endReplaceGroup()
                    pair
                }
                CloudSyncState.FAILED -> {
                    composer.startReplaceGroup(1400483747)
                    sourceInformation(composer, "307@13177L11")
                    val pair = AppIcons.Warning to MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`)
                        .getError_0d7_KjU()
                    composer.endReplaceGroup()
                    pair
                }
                CloudSyncState.IDLE -> {
                    composer.startReplaceGroup(1400486914)
                    sourceInformation(composer, "308@13273L11")
                    val pair = AppIcons.Sync to MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`)
                        .getPrimary_0d7_KjU()
                    composer.endReplaceGroup()
                    pair
                }
            }

            // sync click is remembered per state and callback; ignored while a sync is running
            composer.startReplaceGroup(1400491378)
            sourceInformation(composer, "CC(remember):MomentsScreen.kt#9igjgp")
            // `or` rather than `||`, so both change checks always run and each records its value
            // on every pass. The handler is rebuilt when state or the callback changes, so the
            // check inside reads the current syncState.
            val invalid = composer.changedInstance(state) or composer.changed(onSyncToCloud)
            val uiState = state
            val syncToCloud = onSyncToCloud
            val rememberedSyncClick = composer.rememberedValue()
            val syncClick: Any?
            if (!invalid && rememberedSyncClick !== Composer.Empty) {
                syncClick = rememberedSyncClick
            } else {
                syncClick = {
                    if (uiState.syncState != CloudSyncState.SYNCING) {
                        syncToCloud()
                    }
                }
                composer.updateRememberedValue(syncClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onSyncClick = syncClick as () -> Unit
            composer.endReplaceGroup()
            // Disabled only while SYNCING. FAILED stays clickable, so the user can retry.
            IconButtonKt.IconButton(
                onSyncClick, null, state.syncState != CloudSyncState.SYNCING, null, null,
                ComposableLambdaKt.rememberComposableLambda(
                    -1390024515, true, MomentsScreenKtMomentsScreen714(syncIcon, color), composer, 54
                ),
                composer, 196608, 26
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

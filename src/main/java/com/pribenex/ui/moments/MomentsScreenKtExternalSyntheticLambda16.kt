package com.pribenex.ui.moments

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.ZoneId

// compiler-synthesized class
class MomentsScreenKtExternalSyntheticLambda16(
    @JvmField val state: MomentsUiState,
    @JvmField val firstCallback: () -> Unit,
    @JvmField val dateCallback: (LocalDate) -> Unit,
    @JvmField val deletedTransaction: DeletedTransaction,
    @JvmField val secondCallback: () -> Unit,
    @JvmField val thirdCallback: () -> Unit,
    @JvmField val indexCallback: (Int) -> Unit,
    @JvmField val fourthCallback: () -> Unit,
    @JvmField val sixArgumentCallback: (Int, Boolean, MutableState<Boolean>, LocalDate?, LocalDate, LocalDate) -> Unit,
    @JvmField val fifthCallback: () -> Unit,
    @JvmField val sixthCallback: () -> Unit,
    @JvmField val textCallback: (String) -> Unit,
    @JvmField val imagesCallback: (List<String>, Int) -> Unit,
    @JvmField val zoneId: ZoneId,
    @JvmField val changedFlags: Int,
    @JvmField val changedFlagsHigh: Int,
    @JvmField val defaultFlags: Int
) : (Composer, Int) -> Unit {
    /**
     * Passes every captured field on unchanged, with the caller's composer and changed value last.
     * The argument order must match the target's parameter list exactly, because several entries
     * share a type and a swap would not fail to compile.
     */
    override fun invoke(composer: Composer, changed: Int) {
        `$r8$lambda$4G7z627yXktL5W4funWzxn8a4Qw`(
            state, firstCallback, dateCallback, deletedTransaction, secondCallback, thirdCallback,
            indexCallback, fourthCallback, sixArgumentCallback, fifthCallback, sixthCallback, textCallback,
            imagesCallback, zoneId, changedFlags, changedFlagsHigh, defaultFlags, composer, changed
        )
    }
}

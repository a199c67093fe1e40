/*
 * Adapts MomentsViewModel.addDayPhoto to a (LocalDate, String) function type, forwarding the date
 * and source URI unchanged.
 */
package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel
import java.time.LocalDate

class MomentsAddDayPhotoRef(
    private val viewModel: MomentsViewModel,
) : (LocalDate, String) -> Unit {
    override fun invoke(date: LocalDate, sourceUri: String) {
        viewModel.addDayPhoto(date, sourceUri)
    }
}

package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel
import java.time.LocalDate

/**
 * Function object passing the date and string, in order, to viewModel.addDayPhoto.
 */
class MomentsAddDayPhotoRef(
    viewModel: MomentsViewModel,
) : (LocalDate, String) -> Unit {
    private val viewModel = viewModel

    override fun invoke(p1: LocalDate, p2: String) {
        viewModel.addDayPhoto(p1, p2)
    }
}

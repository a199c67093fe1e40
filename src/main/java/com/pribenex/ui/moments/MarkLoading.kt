package com.pribenex.ui.moments

import kotlinx.coroutines.flow.update

/**
 * update applies atomically and leaves the other state fields as they were.
 */
internal fun MomentsViewModel.markLoading() {
    _state.update { it.copy(isLoading = true) }
}

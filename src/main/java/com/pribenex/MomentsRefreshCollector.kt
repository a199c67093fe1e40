package com.pribenex

import com.pribenex.ui.moments.MomentsViewModel

import kotlinx.coroutines.flow.FlowCollector

/** Collects saved events and triggers moments refresh. */
internal class MomentsRefreshCollector(
    private val momentsViewModel: MomentsViewModel?
) : FlowCollector<Unit> {
    /**
     * Any emission triggers a refresh. A null view model does nothing.
     */
    override suspend fun emit(value: Unit) {
        momentsViewModel?.refresh()
    }
}

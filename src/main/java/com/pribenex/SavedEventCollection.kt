/*
 * Each home savedEvent emission refreshes moments; with no home view model it returns immediately.
 */
package com.pribenex

import com.pribenex.ui.home.HomeViewModel
import com.pribenex.ui.moments.MomentsViewModel

suspend fun collectSavedEvents(homeViewModel: HomeViewModel?, momentsViewModel: MomentsViewModel?) {
    homeViewModel?.savedEvent?.collect(MomentsRefreshCollector(momentsViewModel))
}

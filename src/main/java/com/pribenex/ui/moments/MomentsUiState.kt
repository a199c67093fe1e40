/*
 * Screen state: a default instance is loading, with no groups, no edited transaction, IDLE sync
 * and no message.
 */
package com.pribenex.ui.moments

data class MomentsUiState(
    val dayGroups: List<MomentDayGroup> = emptyList(),
    val isLoading: Boolean = true,
    val editingTransaction: MomentTransactionDisplay? = null,
    val syncState: CloudSyncState = CloudSyncState.IDLE,
    val syncMessage: String? = null,
)

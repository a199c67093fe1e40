/*
 * Lists four sync states; MomentsUiState starts at IDLE by default.
 */
package com.pribenex.ui.moments

enum class CloudSyncState {
    IDLE,
    SYNCING,
    SYNCED,
    FAILED,
}

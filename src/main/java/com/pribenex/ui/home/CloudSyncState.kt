/*
 * Four cloud sync phases; HomeUiState starts each instance at IDLE.
 */
package com.pribenex.ui.home

enum class CloudSyncState {
  IDLE,
  SYNCING,
  SYNCED,
  FAILED,
}

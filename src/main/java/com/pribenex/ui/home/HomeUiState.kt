/*
 * Holds the home entry form as one immutable snapshot of text fields, selected photos, category
 * choices, save progress and cloud sync status.
 */
package com.pribenex.ui.home

import java.time.LocalDate

/**
 * Each default is evaluated at construction, so entryDate is the date when each instance is built,
 * while copy() keeps the existing date unless another is given.
 */
data class HomeUiState(
  val amount: String = "",
  val direction: String = "expense",
  val categoryId: String = "",
  val entryDate: LocalDate = LocalDate.now(),
  val city: String = "",
  val place: String = "",
  val project: String = "",
  val reimbursementStatus: String = "none",
  val people: String = "",
  val mood: String = "",
  val tags: String = "",
  val note: String = "",
  val isTrip: Boolean = false,
  val photoUris: List<String> = emptyList(),
  val categories: List<String> = emptyList(),
  val categoryGroups: Map<String, String> = emptyMap(),
  val isSaving: Boolean = false,
  val message: String? = null,
  val cloudSyncState: CloudSyncState = CloudSyncState.IDLE,
  val cloudSyncMsg: String? = null,
)

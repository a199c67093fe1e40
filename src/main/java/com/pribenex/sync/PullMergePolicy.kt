/*
 * Pulled rows apply unless the local row is still pending; null applies.
 */
package com.pribenex.sync

fun shouldApplyPulledRecord(localSyncState: String?): Boolean = localSyncState != "pending"

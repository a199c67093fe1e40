/*
 * Builds route paths; adminUser percent-encodes both segments, while dailyLedger inserts the date
 * as given.
 */
package com.pribenex.ui.navigation

import android.net.Uri

/** Route strings for the parameterised destinations of the nav graph (MainNavHostContent). */
object Routes {
    fun dailyLedger(date: String) = "daily_ledger/$date"
    fun adminUser(userId: String, name: String) = "admin_user/${Uri.encode(userId)}/${Uri.encode(name)}"
}

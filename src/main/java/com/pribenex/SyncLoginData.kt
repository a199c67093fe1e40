/*
 * A suspend wrapper that passes the trimmed phone and the current AuthManager user id to the
 * migrator.
 */
package com.pribenex

import com.pribenex.auth.AuthManager
import com.pribenex.auth.LocalDataMigrator
import com.pribenex.data.local.PribeNexDatabase

/** Moves local rows left under the phone as a legacy local id onto the signed-in account. */
suspend fun syncLoginData(db: PribeNexDatabase, phone: String) {
    LocalDataMigrator.migrate(db, phone.trim(), AuthManager.userId)
}

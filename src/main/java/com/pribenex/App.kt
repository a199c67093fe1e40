/*
 * Holds the process-wide pieces the screens read: the Room database, the optional sync manager and
 * three state flows, each a private mutable holder with a read-only public view. onCreate has to
 * keep its order. Auth and the Supabase client get the same URL and key from resources. The
 * database is built before the sync manager that wraps it. Only then does a stored session start
 * the login flow and the admin check.
 */
package com.pribenex

import android.app.Application
import androidx.room.Room
import com.pribenex.auth.AuthManager
import com.pribenex.data.local.PribeNexDatabase
import com.pribenex.sync.SharedStore
import com.pribenex.sync.SupabaseProvider
import com.pribenex.sync.SupabaseSyncManager
import com.pribenex.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Application: configures auth, the Supabase client and the JSON cache, builds the database and
 * the sync manager, and runs the restore + backup after sign-in (or at start with a session).
 */
class App : Application() {
    /**
     * SupervisorJob keeps one failed launch from cancelling appScope or its other jobs; the work
     * runs on the Default dispatcher.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Assigned in onCreate; reading it before then throws, as with any lateinit property.
     */
    lateinit var db: PribeNexDatabase
        private set

    /** Null when no Supabase URL/key is configured. */
    var syncManager: SupabaseSyncManager? = null
        private set

    /**
     * Each login run moves it from RESTORING to exactly one of the DONE_* values or FAILED.
     */
    private val _restoreStatus = MutableStateFlow(RestoreStatus.IDLE)
    val restoreStatus: StateFlow<RestoreStatus> = _restoreStatus.asStateFlow()

    private val _backupMessage = MutableStateFlow<String?>(null)
    val backupMessage: StateFlow<String?> = _backupMessage.asStateFlow()

    private val admin = MutableStateFlow(false)

    fun isAdmin(): StateFlow<Boolean> = admin.asStateFlow()

    fun clearBackupMessage() {
        _backupMessage.value = null
    }

    override fun onCreate() {
        super.onCreate()
        val url = getString(R.string.supabase_url)
        val key = getString(R.string.supabase_anon_key)
        AuthManager.init(this)
        AuthManager.configure(url, key)
        SupabaseProvider.init(url, key)
        SharedStore.init(this)
        db = Room.databaseBuilder(this, PribeNexDatabase::class.java, "pribenex.db")
            .addMigrations(PribeNexDatabase.MIGRATION_1_2, PribeNexDatabase.MIGRATION_2_3)
            .build()
        // If either value is blank, sync stays off and every later use of syncManager takes the
        // null path.
        syncManager = if (url.isNotBlank() && key.isNotBlank()) SupabaseSyncManager(db, this) else null
        if (AuthManager.hasSession) {
            onUserLoggedIn(AuthManager.userId)
            refreshAdminStatus()
        }
    }

    /** Sets isAdmin from the `admins` table; any error counts as not admin. */
    fun refreshAdminStatus() {
        appScope.launch {
            admin.value = try {
                AuthManager.ensureFreshToken()
                // A non-empty result for the eq filter on the user's id means this user has a row,
                // so any row at all counts as admin.
                SupabaseProvider.api.getAdminSelf("eq.${AuthManager.userId}").isNotEmpty()
            } catch (e: Exception) {
                AppLog.w("App", "管理员检查失败: ${e.message}")
                false
            }
        }
    }

    /** Restores the database from the JSON cache or the cloud, then backs up pending rows. */
    fun onUserLoggedIn(userId: String) {
        appScope.launch {
            _restoreStatus.value = RestoreStatus.RESTORING
            val sm = syncManager
            _restoreStatus.value = try {
                // A cache restore that writes at least one row wins, and the cloud pull is then
                // skipped.
                if (SharedStore.restoreToDbIfEmpty(db, userId) > 0) {
                    RestoreStatus.DONE_CACHE
                } else {
                    val pulled = sm?.pullAll(userId)
                    // && binds tighter than ||, so DONE_NOTHING means there is no sync manager, or
                    // all three pulled lists are empty.
                    if (pulled == null || pulled.entries.isEmpty() && pulled.transactions.isEmpty() && pulled.attachments.isEmpty()) {
                        RestoreStatus.DONE_NOTHING
                    } else RestoreStatus.DONE_CLOUD
                }
            } catch (e: Exception) {
                AppLog.e("App", "恢复失败", e)
                RestoreStatus.FAILED
            }
            // Backup runs even after a FAILED restore. With no sync manager the job ends here and
            // backupMessage keeps its old value.
            val r = sm?.backupIncremental(userId) ?: return@launch
            // Errors are checked first: 2 errors with 5 rows pushed give the failure text, and 0
            // with 0 gives null.
            _backupMessage.value = when {
                r.errors > 0 -> "自动备份失败 ${r.errors} 条，稍后重试"
                r.totalPushed > 0 -> "已自动备份 ${r.totalPushed} 条"
                else -> null
            }
        }
    }
}

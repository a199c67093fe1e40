/*
 * Builds the three repositories once per activity creation from DAOs of the App-owned database,
 * and hands them, with the raw DAOs, into the Compose tree. registerUserDirectory is a
 * fire-and-forget upsert of the current AuthManager identity.
 */
package com.pribenex

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.lifecycleScope
import com.pribenex.auth.AuthManager
import com.pribenex.data.repository.DefaultDailyLedgerRepository
import com.pribenex.data.repository.DefaultQuickRecordRepository
import com.pribenex.data.repository.DefaultReviewRepository
import com.pribenex.sync.SupabaseProvider
import com.pribenex.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Application.onCreate runs before any activity, so App has already set db by this point.
        val db = (application as App).db
        val dailyEntryDao = db.dailyEntryDao()
        val transactionDao = db.transactionDao()
        val quickRecordRepo = DefaultQuickRecordRepository(dailyEntryDao, transactionDao)
        val dailyLedgerRepo = DefaultDailyLedgerRepository(dailyEntryDao, transactionDao)
        val reviewRepo = DefaultReviewRepository(transactionDao)
        setContent {
            MaterialTheme {
                MainActivityOnCreateContent(this, quickRecordRepo, db.attachmentDao(), db.categoryDao(), transactionDao, dailyEntryDao, db, dailyLedgerRepo, reviewRepo).invoke()
            }
        }
    }

    /** Writes the signed-in user to the cloud user directory (`app_users`) that the admin page lists. */
    fun registerUserDirectory() {
        // lifecycleScope cancels the request if the activity is destroyed, and the IO dispatcher
        // keeps the network call off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Refreshes the token before the write, as the other cloud calls in this code do.
                AuthManager.ensureFreshToken()
                SupabaseProvider.api.upsertAppUser(buildJsonObject {
                    put("user_id", AuthManager.userId)
                    put("username", AuthManager.username)
                    put("phone", AuthManager.phone)
                })
            } catch (e: Exception) {
                // A failure is only logged; the caller gets no result and nothing here retries.
                AppLog.e("MainActivity", "用户目录登记失败: ${e.message}", e)
            }
        }
    }
}

package com.pribenex

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pribenex.data.local.PribeNexDatabase
import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.dao.CategoryDao
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.repository.DefaultDailyLedgerRepository
import com.pribenex.data.repository.DefaultQuickRecordRepository
import com.pribenex.data.repository.DefaultReviewRepository

/**
 * 主窗口：全屏 Surface 包裹主界面内容
 */
internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val quickRecordRepo: DefaultQuickRecordRepository,
    private val attachmentDao: AttachmentDao,
    private val categoryDao: CategoryDao,
    private val transactionDao: TransactionDao,
    private val dailyEntryDao: DailyEntryDao,
    private val db: PribeNexDatabase,
    private val dailyLedgerRepo: DefaultDailyLedgerRepository,
    private val reviewRepo: DefaultReviewRepository,
) : @Composable () -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed directly as Compose
     * content, and invoke is its body.
     */
    @Composable
    override fun invoke() {
        // A new MainActivityContent is built each time invoke runs, because nothing is remembered.
        // Its dependencies are passed through unchanged and in constructor order.
        Surface(
            modifier = Modifier.fillMaxSize(),
            content = MainActivityContent(activity, quickRecordRepo, attachmentDao, categoryDao, transactionDao, dailyEntryDao, db, dailyLedgerRepo, reviewRepo),
        )
    }
}

package com.pribenex.ui.moments

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.photos.PhotoAttachmentRepository
import com.pribenex.sync.SharedStore
import com.pribenex.sync.SupabaseSyncManager
import com.pribenex.util.AppLog
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class MomentsViewModel(
    private val transactionDao: TransactionDao,
    private val attachmentDao: AttachmentDao,
    private val dailyEntryDao: DailyEntryDao? = null,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val userId: String = "local-anonymous-user",
    private val syncManager: SupabaseSyncManager? = null,
    // 可空：未提供时"加照片"会返回错误反馈。
    private val application: android.app.Application? = null,
) : ViewModel() {

    private val photoRepository = PhotoAttachmentRepository(attachmentDao)

    /** 最后一次删除的记录，用于撤销 */
    private val _lastDeleted = MutableStateFlow<DeletedTransaction?>(null)
    val lastDeleted: StateFlow<DeletedTransaction?> = _lastDeleted.asStateFlow()

    /**
     * 触发重新查询 DB 并重建时间轴。
     */
    fun refresh() {
        // A fresh timestamp makes every call a new value; StateFlow drops a value equal to the
        // current one, so a constant would not trigger a rebuild. Two calls in the same
        // millisecond still collapse into one.
        refreshTrigger.value = System.currentTimeMillis()
    }

    private val _state = MutableStateFlow(MomentsUiState())
    val state: StateFlow<MomentsUiState> = _state.asStateFlow()
    private val refreshTrigger = MutableStateFlow(0L)
    /**
     * Holds the day the timeline was last built. It is set at the end of init and after each
     * rebuild, and refreshDateIfStale compares it with today.
     */
    private var lastBuiltOn: LocalDate

    /**
     * 若日期已跨天则触发重建（用于更新 isToday 状态）。
     */
    fun refreshDateIfStale() {
        val today = LocalDate.now()
        if (lastBuiltOn != today) {
            AppLog.i("MomentsVM", "跨日修正：重建 dayGroups（$lastBuiltOn → $today）")
            lastBuiltOn = today
            refresh()
        }
    }

    init {
        // ── 缓存优先：有缓存时立即显示 ──
        AppLog.i("MomentsVM", "[缓存优先] 检查缓存...")
        val stats = SharedStore.getCacheStats()
        AppLog.i("MomentsVM", "[缓存优先] 缓存状态: $stats")
        if (SharedStore.hasCacheData()) {
            AppLog.i("MomentsVM", "[缓存优先] ✅ 缓存有数据，先用缓存构建 UI")
            viewModelScope.launch {
                // Takes a snapshot of the cache so the build works on a fixed list.
                val cachedTxs = SharedStore.getTransactions().toList()
                // An empty cache leaves isLoading true until the DB collection below delivers
                // data.
                if (cachedTxs.isNotEmpty()) {
                    // A non-null empty map skips the attachment query, so cached cards show no
                    // photos until the DB result replaces them.
                    val groups = buildDayGroups(cachedTxs, attachmentsMap = emptyMap())
                    lastBuiltOn = LocalDate.now()
                    _state.update { it.copy(dayGroups = groups, isLoading = false) }
                    AppLog.i("MomentsVM", "[缓存优先] 已从缓存显示 ${cachedTxs.size} 条交易 (${groups.size} 天)")
                }
            }
        } else {
            AppLog.i("MomentsVM", "[缓存优先] ❌ 缓存为空，等待 DB 数据...")
        }

        viewModelScope.launch {
            // Each refresh cancels the previous DAO subscription and starts a new one. Only the
            // latest 500 visible transactions ever reach the timeline.
            val txFlow = refreshTrigger.flatMapLatest {
                transactionDao.observeLatestVisible(limit = 500)
            }
            val journalFlow = if (dailyEntryDao != null) {
                dailyEntryDao.observeAll(userId = userId)
            } else {
                flowOf(emptyList())
            }
            // combine emits only after both flows have produced a value, then again whenever
            // either one changes.
            txFlow.combine(journalFlow) { txRecords, journalEntries ->
                val diaryMap = journalEntries.associate { entry ->
                    LocalDate.ofEpochDay(entry.date) to entry.content
                }
                // Only entries that are not day-deleted and have layoutVersion >= 3 get a
                // daily_entry photo lookup.
                val obV3Day = journalEntries
                    .filter { it.dayDeletedAt == null && it.layoutVersion >= 3 }
                    .associate { LocalDate.ofEpochDay(it.date) to it.id }
                Triple(txRecords, diaryMap, obV3Day)
            }.collect { (txRecords, diaryMap, obV3Day) ->
                AppLog.i("MomentsVM", "[DB收集] 开始处理 ${txRecords.size} 条交易...")
                val groups = buildDayGroups(txRecords, diaryMap, obV3Day)
                lastBuiltOn = LocalDate.now()
                _state.update { state ->
                    state.copy(
                        dayGroups = groups,
                        isLoading = false,
                    )
                }
                AppLog.i("MomentsVM", "[DB收集] 完成，UI 已更新")
            }
        }
        // This gives the property its value before init returns. The launched builds overwrite it
        // when they finish.
        lastBuiltOn = LocalDate.now()
    }

    private suspend fun buildDayGroups(
        records: List<TransactionEntity>,
        diaries: Map<LocalDate, String> = emptyMap(),
        entryIdByDate: Map<LocalDate, String> = emptyMap(),
        attachmentsMap: Map<String, List<String>>? = null,
    ): List<MomentDayGroup> {
        // Soft-deleted records are left out of the photo lookup. If nothing remains, the query is
        // skipped.
        val txIds = records.filter { it.deletedAt == null }.map { it.id }
        // A null map means query the DAO. A supplied map, even an empty one, is used as-is.
        val txPhotos = attachmentsMap ?: run {
            if (txIds.isEmpty()) emptyMap() else attachmentDao.findByOwners("transaction", txIds)
                .groupBy { it.ownerId }
                .mapValues { (_, atts) -> atts.mapNotNull { att -> att.localUri } }
        }
        if (entryIdByDate.isEmpty()) {
            return buildDayGroupsFrom(records, diaries, txPhotos, entryPhotos = emptyMap())
        }
        val entryIds = entryIdByDate.values.toList()
        val byOwner = attachmentDao.findByOwners("daily_entry", entryIds)
            .groupBy { it.ownerId }
        // Dates whose entry has no photo with a localUri are dropped.
        val entryPhotos = entryIdByDate
            .mapValues { (_, entryId) -> (byOwner[entryId] ?: emptyList()).mapNotNull { att -> att.localUri } }
            .filterValues { list -> list.isNotEmpty() }
        return buildDayGroupsFrom(records, diaries, txPhotos, entryPhotos = entryPhotos)
    }

    fun deleteTransaction(id: String) {
        viewModelScope.launch {
            // One instant serves as deletedAt, updatedAt and the undo timestamp, so all three
            // match.
            val now = java.time.Instant.now()
            // 保存要删除的记录用于撤销
            val transaction = try {
                transactionDao.getById(id)
            } catch (e: Exception) {
                AppLog.w("MomentsVM", "删除前读取记录失败（撤销将不可用）: ${e.message}")
                null
            }
            transactionDao.softDelete(
                id = id,
                deletedAt = now,
                updatedAt = now,
            )
            SharedStore.removeTransaction(id)
            // 同步到 Supabase（标记为已删除）
            syncManager?.deleteTransaction(id)
            // 保存用于撤销；读取失败时无法撤销
            _lastDeleted.value = if (transaction != null) {
                DeletedTransaction(entity = transaction, deletedAt = now)
            } else {
                null
            }
        }
    }

    fun undoDelete() {
        val undo = _lastDeleted.value ?: return
        // Clearing before the launch means a second tap returns early instead of restoring twice.
        _lastDeleted.value = null
        viewModelScope.launch {
            // 恢复本地删除状态
            transactionDao.restoreDeleted(undo.entity.id, java.time.Instant.now())
            // 恢复缓存中的记录
            SharedStore.addTransaction(undo.entity)
            // 撤销 Supabase 标记
            syncManager?.restoreTransaction(undo.entity.id)

            // 把 Moments 卡片重新插回时间轴
            val restoredGroups = buildDayGroups(listOf(undo.entity), emptyMap())
            // The restored day groups are merged into the current timeline, not swapped for it.
            _state.update { state ->
                val updatedGroups = mergeDayGroups(state.dayGroups, restoredGroups)
                state.copy(dayGroups = updatedGroups)
            }
        }
    }

    fun clearUndo() {
        _lastDeleted.value = null
    }

    fun startEditing(entry: MomentTransactionDisplay) {
        _state.update { it.copy(editing = entry) }
    }

    fun cancelEditing() {
        _state.update { it.copy(editing = null) }
    }

    fun updateTransaction(id: String, amountText: String, categoryId: String, note: String, city: String, tags: String) {
        viewModelScope.launch {
            val amountCents = try {
                // Example: "12.50" becomes 1250 minor units. Text that fails to parse is caught
                // below as an invalid amount.
                val value = amountText.trim().toDouble()
                if (value <= 0) { _state.update { it.copy(syncMessage = "金额必须大于 0") }; return@launch }
                (value * 100).toLong()
            } catch (e: Exception) {
                _state.update { it.copy(syncMessage = "请输入有效金额") }
                return@launch
            }

            val entity = transactionDao.getById(id) ?: run {
                _state.update { it.copy(syncMessage = "记录不存在") }
                return@launch
            }

            val updatedAt = java.time.Instant.now()
            val trimmedNote = note.trim().takeIf { it.isNotBlank() }
            // If CategoryMapping has no name for the id, the id itself is stored as the category
            // name.
            val category = CategoryMapping.nameFor(categoryId).ifBlank { categoryId }
            val updated = entity.copy(
                amountMinor = amountCents,
                categoryId = categoryId,
                category = category,
                merchantNote = trimmedNote,
                city = city.trim().takeIf { it.isNotBlank() },
                tags = tags.trim().takeIf { it.isNotBlank() },
                updatedAt = updatedAt,
            )
            transactionDao.update(updated)
            SharedStore.addTransaction(updated)
            // 同步到云端
            syncManager?.updateTransaction(
                id = id,
                amountMinor = amountCents,
                categoryId = categoryId,
                category = category,
                merchantNote = trimmedNote,
                updatedAt = updatedAt,
            )
            // The editor closes only on success. Every error path above leaves it open.
            _state.update { it.copy(editing = null, syncMessage = "已更新") }
        }
    }

    fun clearSyncMessage() {
        _state.update { it.copy(syncMessage = null) }
    }

    /** 日历日格「加照片」— 选图后把照片作为当天 DailyEntry 的附件存下来。 */
    fun addDayPhoto(date: LocalDate, sourceUri: String) {
        val app = application
        val dailyDao = dailyEntryDao
        // Both dependencies are checked before launching, so the failure message shows
        // immediately.
        if (app == null || dailyDao == null) {
            _state.update { it.copy(syncMessage = "照片保存失败：本地存储不可用") }
            AppLog.w("MomentsVM", "addDayPhoto: application/dailyEntryDao 不可用")
            return
        }
        viewModelScope.launch {
            val entryId = ensureDailyEntryId(dailyDao, userId, app, date)
            val success = photoRepository.addAttachment(
                ownerType = "daily_entry",
                ownerId = entryId,
                ownerDate = date,
                application = app,
                sourceUri = sourceUri,
            )
            _state.update {
                it.copy(
                    syncMessage = if (success) "已加入属该天照片" else "照片保存失败",
                )
            }
        }
    }

    /**
     * 手动同步到云端（非阻塞）。
     *
     * 协程在 viewModelScope 中执行，UI 层只需触发调用即可，结果通过 state 反馈。
     */
    fun syncToCloud() {
        val mgr = syncManager
        if (mgr == null) {
            _state.update {
                it.copy(
                    syncState = CloudSyncState.FAILED,
                    syncMessage = "云同步未配置",
                )
            }
            AppLog.w("MomentsVM", "syncToCloud: syncManager is null")
            return
        }

        // UI 乐观更新：立即显示同步中
        _state.update {
            // Clearing the message keeps an old result from showing while the sync runs.
            it.copy(syncState = CloudSyncState.SYNCING, syncMessage = null)
        }
        AppLog.i("MomentsVM", "开始手动同步到云端...")

        // 非阻塞触发：协程在 viewModelScope 中异步执行，UI 线程立即返回
        viewModelScope.launch {
            try {
                // 推送交易到 Supabase
                mgr.syncTransactionsDelta()

                _state.update {
                    it.copy(
                        syncState = CloudSyncState.SUCCESS,
                        syncMessage = "已同步到网页",
                    )
                }
                AppLog.i("MomentsVM", "手动同步成功")
            } catch (e: Exception) {
                AppLog.w("MomentsVM", "手动同步异常: ${e.message}")
                _state.update {
                    it.copy(
                        syncState = CloudSyncState.FAILED,
                        syncMessage = "同步失败: ${e.message ?: "未知错误"}",
                    )
                }
            }
        }
    }
}

/*
 * Builds the Moments timeline from stored transactions and daily diary entries, grouping them into
 * day cards with month and year summaries, and handles delete with undo, editing, per-day photos
 * and manual cloud backup. On creation it first renders from the SharedStore cache without photos.
 * A Room-driven pipeline (refreshTrigger to the transaction DAO, combined with diary entries) then
 * rebuilds the list on every emission and replaces the cached view. All UI state lives in one
 * MutableStateFlow changed through copy, and refresh() forces a rebuild when data the flows do not
 * observe, such as attachments, changes. The top-level functions are pure helpers over
 * already-loaded data.
 */
package com.pribenex.ui.moments

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.dao.DailyEntryDao
import com.pribenex.core.images.LocalPhotoStore
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.photos.PhotoAttachmentRepository
import com.pribenex.sync.SharedStore
import com.pribenex.sync.SupabaseSyncManager
import com.pribenex.util.AppLog
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Optional dependencies change behaviour: without dailyEntryDao the diary source is a constant
 * empty list and addDayPhoto fails at once, without syncManager deletes and edits stay local and
 * syncToCloud reports FAILED, and without application no photo can be imported. The opt-in covers
 * the flatMapLatest used in init.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MomentsViewModel(
    private val transactionDao: TransactionDao,
    private val attachmentDao: AttachmentDao,
    private val dailyEntryDao: DailyEntryDao? = null,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val userId: String = "local-anonymous-user",
    private val syncManager: SupabaseSyncManager? = null,
    // 可空：未提供时"加照片"会返回错误反馈。
    private val application: Application? = null,
) : ViewModel() {

    /**
     * Uses the same attachmentDao that buildDayGroups reads, so photos written here are found by
     * owner id on the next rebuild.
     */
    private val photoRepository = PhotoAttachmentRepository(attachmentDao)

    /** 最后一次删除的记录，用于撤销 */
    private val _lastDeleted = MutableStateFlow<DeletedTransaction?>(null)
    /**
     * Holds only the most recent delete: each deleteTransaction replaces it, and undoDelete or
     * clearUndo empties it.
     */
    val lastDeleted: StateFlow<DeletedTransaction?> = _lastDeleted.asStateFlow()

    /**
     * 触发重新查询 DB 并重建时间轴。
     */
    fun refresh() {
        // Each call writes a new timestamp, so the StateFlow emits a distinct value; flatMapLatest
        // in init then cancels the running DAO observation, starts a fresh one and marks loading
        // again.
        refreshTrigger.value = System.currentTimeMillis()
    }

    private val _state = MutableStateFlow(MomentsUiState())
    val state: StateFlow<MomentsUiState> = _state.asStateFlow()
    /**
     * Starts at 0 so the pipeline in init runs its first query without any refresh call.
     */
    private val refreshTrigger = MutableStateFlow(0L)
    /**
     * Date of the last timeline build, assigned at the end of init and after every build so
     * refreshDateIfStale can compare it with the current date.
     */
    private var lastBuiltOn: LocalDate

    /**
     * 若日期已跨天则触发重建（用于更新 isToday 状态）。
     */
    fun refreshDateIfStale() {
        // Example: built on the 4th and checked again after midnight on the 5th, the dates differ,
        // so a rebuild runs and buildDayGroupsFrom adds a card for the new current date.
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
                val cachedTxs = SharedStore.transactions.toList()
                if (cachedTxs.isNotEmpty()) {
                    // An empty attachmentsMap skips the attachment query and no diaries are
                    // passed, so these cards show transactions only until the first DB emission
                    // replaces them.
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
            // flatMapLatest restarts the DAO query for every refreshTrigger value, onStart sets
            // isLoading before the new query's first result, and take(500) keeps the first 500
            // rows in the order the DAO returns them.
            val txFlow = refreshTrigger.flatMapLatest {
                transactionDao.observeAll(userId).onStart { markLoading() }.map { it.take(500) }
            }
            // Without a diary DAO a one-shot empty list is used, so combine can still emit as soon
            // as transactions arrive.
            val journalFlow = if (dailyEntryDao != null) {
                dailyEntryDao.observeAll(userId = userId)
            } else {
                flowOf(emptyList())
            }
            // combine emits when either source emits, pairing it with the latest value of the
            // other, so a diary change alone also rebuilds the timeline.
            txFlow.combine(journalFlow, ::combineTransactionsAndDiaries).collect { (txRecords, journalEntries) ->
                AppLog.i("MomentsVM", "[DB收集] 开始处理 ${txRecords.size} 条交易...")
                // 时光轴聚合排除 deletedAt 非空（已软删）的日记
                val diaryLive = journalEntries.filter { it.deletedAt == null }
                // Blank diaries are left out of the text map but kept in diaryIdMap, so a day
                // whose entry holds only photos still gets them loaded; with several live entries
                // on one date, associate keeps the last.
                val diaryMap = diaryLive
                    .filter { it.diaryText.isNotBlank() }
                    .associate { it.entryDate to it.diaryText }
                val diaryIdMap = diaryLive.associate { it.entryDate to it.id }
                val groups = buildDayGroups(txRecords, diaryMap, diaryIdMap)
                lastBuiltOn = LocalDate.now()
                // A single update sets the groups and clears loading together.
                _state.update { state ->
                    state.copy(
                        dayGroups = groups,
                        isLoading = false,
                    )
                }
                AppLog.i(
                    "MomentsVM",
                    "DB 数据更新: ${txRecords.size} 条交易 / ${diaryMap.size} 篇日记 → ${groups.size} 天",
                )
            }
        }
        // Makes sure lastBuiltOn is set when init returns, even if the cache was empty and the DB
        // has not emitted yet.
        lastBuiltOn = LocalDate.now()
    }

    private fun markLoading() {
        _state.update { it.copy(isLoading = true) }
    }

    /**
     * Loads photo URIs, then hands the layout to buildDayGroupsFrom. A null attachmentsMap means
     * querying transaction attachments for the ids not soft-deleted, with no query when there are
     * none; attachments without a localUri are dropped. Entry photos load only when entry ids are
     * given, and dates whose entry has no local photo are removed: {Mar 3 → e1, Mar 4 → e2} with
     * photos only on e1 gives {Mar 3 → [uris]}.
     */
    private suspend fun buildDayGroups(
        records: List<TransactionEntity>,
        diaries: Map<LocalDate, String> = emptyMap(),
        entryIdByDate: Map<LocalDate, String> = emptyMap(),
        attachmentsMap: Map<String, List<String>>? = null,
    ): List<MomentDayGroup> {
        val txIds = records.filter { it.deletedAt == null }.map { it.id }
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
        val entryPhotos = entryIdByDate
            .mapValues { (_, entryId) -> (byOwner[entryId] ?: emptyList()).mapNotNull { att -> att.localUri } }
            .filterValues { list -> list.isNotEmpty() }
        return buildDayGroupsFrom(records, diaries, txPhotos, entryPhotos = entryPhotos)
    }

    /**
     * Reads the row before the soft delete so undo can restore it. A failed read is logged and the
     * delete still goes ahead. The local soft delete, the SharedStore cache and the cloud call run
     * in that order, and the Room flow then emits again without the row.
     */
    fun deleteTransaction(id: String) {
        viewModelScope.launch {
            val now = Instant.now()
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

    /**
     * Empties the undo slot before launching, so a second tap finds nothing to restore. The entity
     * was read before the soft delete, so it passes buildDayGroups' live filter if its deletedAt
     * was null then. The restored card is merged into the current list, and mergeDayGroups drops
     * the today card and the summaries that buildDayGroups adds.
     */
    fun undoDelete() {
        val undo = _lastDeleted.value ?: return
        _lastDeleted.value = null
        viewModelScope.launch {
            // 恢复本地删除状态、缓存中的记录，并重新推送云端
            MomentsUndoDeleteAction(undo, transactionDao, syncManager) { f -> _state.update(f) }.execute()

            // 把 Moments 卡片重新插回时间轴
            val restoredGroups = buildDayGroups(listOf(undo.entity), emptyMap())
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
        _state.update { it.copy(editingTransaction = entry) }
    }

    fun cancelEditing() {
        _state.update { it.copy(editingTransaction = null) }
    }

    /**
     * The raw text fields go unchanged to MomentsUpdateTransactionAction along with both DAOs and
     * the sync manager; it reports back only through the state update function passed in.
     */
    fun updateTransaction(id: String, amountText: String, categoryId: String, note: String, city: String, tags: String) {
        viewModelScope.launch {
            MomentsUpdateTransactionAction(
                id, amountText, categoryId, note, city, tags, transactionDao, dailyEntryDao, syncManager,
            ) { f -> _state.update(f) }.execute()
        }
    }

    fun clearSyncMessage() {
        _state.update { it.copy(syncMessage = null) }
    }

    /** 日历日格「加照片」— 选图后把照片作为当天 DailyEntry 的附件存下来。 */
    fun addDayPhoto(date: LocalDate, sourceUri: String) {
        // Both dependencies are checked before launching, so the failure message appears at once
        // and no coroutine starts.
        val app = application
        val dailyDao = dailyEntryDao
        if (app == null || dailyDao == null) {
            _state.update { it.copy(syncMessage = "照片保存失败：本地存储不可用") }
            AppLog.w("MomentsVM", "addDayPhoto: application/dailyEntryDao 不可用")
            return
        }
        viewModelScope.launch {
            // The entry is ensured first so the attachment has an owner id; if the import later
            // fails, an entry created here stays empty.
            val entryId = ensureDailyEntryId(dailyDao, userId, date)
            // 先复制到应用私有目录，再作为当天 DailyEntry 的附件入库
            val localUri = importLocalPhoto(app, sourceUri)
            val attachment = localUri?.let {
                // runCatching turns a failed insert into null, so a failed import and a failed
                // insert both end in the same failure message.
                runCatching { photoRepository.addLocalPhoto(userId, "daily_entry", entryId, it) }.getOrNull()
            }
            val success = attachment != null
            _state.update {
                it.copy(
                    syncMessage = if (success) "已加入属该天照片" else "照片保存失败",
                )
            }
            if (attachment == null || localUri == null) return@launch
            // No flow observes attachments, so the timeline is rebuilt to show the new photo.
            refresh()
            // 推送到云端：先推当天日记，再推照片；失败的保持 pending，由增量备份重试
            val mgr = syncManager ?: return@launch
            // A null from getById skips only the entry push and a null encoding skips only the
            // photo push; neither stops the other.
            dailyDao.getById(entryId)?.let { mgr.pushDailyEntry(it) }
            encodeLocalPhoto(mgr, localUri)?.let { b64 -> mgr.pushAttachmentWithPhoto(attachment, b64) }
        }
    }

    /** 当天已有日记则返回其 id，否则新建一条 pending 的空日记。 */
    private suspend fun ensureDailyEntryId(dailyDao: DailyEntryDao, userId: String, date: LocalDate): String =
        dailyDao.getAll(userId).firstOrNull { it.entryDate == date && it.deletedAt == null }?.id
            ?: DailyEntryEntity(
                id = UUID.randomUUID().toString(),
                userId = userId,
                entryDate = date,
                syncState = "pending",
            ).also { dailyDao.upsert(it) }.id

    /**
     * A null result stops addDayPhoto before any attachment row is written.
     */
    private fun importLocalPhoto(ctx: Application, sourceUri: String): String? =
        LocalPhotoStore.importToLocal(ctx, sourceUri)

    /**
     * Null here skips only the photo upload; the attachment row is already stored locally.
     */
    private fun encodeLocalPhoto(mgr: SupabaseSyncManager, localUri: String): String? =
        mgr.encodePhotoToBase64(localUri)

    /**
     * 手动同步到云端（非阻塞）。
     *
     * 协程在 viewModelScope 中执行，UI 层只需触发调用即可，结果通过 state 反馈。
     */
    fun syncToCloud() {
        // Without a sync manager the state goes straight to FAILED and nothing is launched.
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
            it.copy(syncState = CloudSyncState.SYNCING, syncMessage = null)
        }
        AppLog.i("MomentsVM", "开始手动同步到云端...")

        // 非阻塞触发：协程在 viewModelScope 中异步执行，UI 线程立即返回
        viewModelScope.launch {
            // Example: 5 pushed with 2 errors throws here, so the state becomes FAILED with "同步失败:
            // 2 条未能备份" even though some items were pushed.
            try {
                // 推送未备份的日记、交易和照片到 Supabase
                val result = mgr.backupIncremental(userId)
                // backupIncremental counts failed pushes instead of throwing; they go to the
                // failure branch below.
                if (result.errors > 0) throw IllegalStateException("${result.errors} 条未能备份")

                _state.update {
                    it.copy(
                        syncState = CloudSyncState.SYNCED,
                        syncMessage = syncResultMessage(result.totalPushed, result.skippedAlreadyBackedUp),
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

/**
 * The pushed count wins over skipped: (3, 10) gives "已同步 3 条到云端", (0, 10) gives "已是最新（10 条早已备份）",
 * (0, 0) gives the empty message.
 */
internal fun syncResultMessage(totalPushed: Int, skipped: Int): String = when {
    totalPushed > 0 -> "已同步 $totalPushed 条到云端"
    skipped > 0     -> "已是最新（$skipped 条早已备份）"
    else            -> "本地暂无内容可同步"
}

// 纯函数：从已加载的数据构建 DayGroups。
// 每个月/年在列表中的最后一张卡片附带该月/年的汇总。
internal fun buildDayGroupsFrom(
    transactions: List<TransactionEntity>,
    diaries: Map<LocalDate, String>,
    attachmentsMap: Map<String, List<String>>,
    today: LocalDate = LocalDate.now(),
    entryPhotos: Map<LocalDate, List<String>> = emptyMap(),
): List<MomentDayGroup> {
    val liveTransactions = transactions.filter { it.deletedAt == null }
    // Returns empty only when there are no live transactions and no diaries; otherwise today is
    // always added, so an empty today card can sit above older data.
    if (liveTransactions.isEmpty() && diaries.isEmpty()) return emptyList()

    val transactionsByDate = liveTransactions.groupBy { it.entryDate }
    // distinct drops today when it is already a transaction or diary date; descending order puts
    // the newest date first.
    val allDates = (transactionsByDate.keys + diaries.keys + today)
        .distinct()
        .sortedDescending()

    val transactionsByMonth = liveTransactions.groupBy { YearMonth.from(it.entryDate) }
    val transactionsByYear  = liveTransactions.groupBy { it.entryDate.year }

    // Every date gets a card; diary-only dates and an empty today have no entries and a zero
    // total, and only rows with direction "expense" count toward totalExpenseMinor.
    val groups = allDates.map { date ->
        val txns = transactionsByDate[date] ?: emptyList()
        MomentDayGroup(
            date = date,
            totalExpenseMinor = txns.filter { it.direction == "expense" }.sumOf { it.amountMinor },
            entries = txns.map { entity ->
                MomentTransactionDisplay(
                    id = entity.id,
                    amountMinor = entity.amountMinor,
                    direction = entity.direction,
                    categoryId = entity.categoryId,
                    note = entity.note,
                    city = entity.city,
                    tags = entity.tags,
                    occurredAt = entity.occurredAt,
                    isTrip = entity.isTrip,
                    photoUris = attachmentsMap[entity.id].orEmpty(),
                )
            },
            diaryText = diaries[date].orEmpty(),
            photoUris = entryPhotos[date].orEmpty(),
        )
    }.toMutableList()

    // 找每个月/年在倒序列表中最后出现的位置（即该月/年最早的一天）；只有包含交易的月份才填充
    val lastDayIndexByMonth = HashMap<YearMonth, Int>()
    val lastDayIndexByYear  = HashMap<Int, Int>()
    // The list is newest first, so the last index written for a month or year is its earliest
    // card. Example: Mar 5 (today), Mar 3, Mar 1 (diary only), Feb 10 maps March to 2 and February
    // to 3, and the year, if shared, to 3. A diary-only card can therefore carry the month
    // summary.
    groups.forEachIndexed { i, g ->
        lastDayIndexByMonth[YearMonth.from(g.date)] = i
        lastDayIndexByYear[g.date.year] = i
    }

    // Months present only through diaries or today get no summary; the summary covers every live
    // transaction of the month, and buildPeriodSummary itself picks out the expenses.
    for ((ym, idx) in lastDayIndexByMonth) {
        val monthTxns = transactionsByMonth[ym] ?: emptyList()
        // 把月度总结挂到该月在列表中的最后一张卡片；只有那一月有交易时才注入
        if (monthTxns.isEmpty()) continue
        groups[idx] = groups[idx].copy(
            monthSummary = buildPeriodSummary("${ym.monthValue}月汇总", monthTxns),
        )
    }
    for ((year, idx) in lastDayIndexByYear) {
        val yearTxns = transactionsByYear[year] ?: emptyList()
        // 把年度总结挂到该年在列表中的最后一张卡片；只有那一年有交易时才注入
        if (yearTxns.isEmpty()) continue
        groups[idx] = groups[idx].copy(
            yearSummary = buildPeriodSummary("${year}年汇总", yearTxns),
        )
    }
    return groups
}

private fun buildPeriodSummary(
    label: String,
    txns: List<TransactionEntity>,
): PeriodSummary {
    // tripDays counts distinct dates having any trip transaction in either direction, while the
    // totals use expenses only. Example: expenses food 300, food 200, taxi 400 give a total of 900
    // and categories [food 500, taxi 400].
    val tripDays = txns.filter { it.isTrip }.map { it.entryDate }.distinct().size
    val expenses = txns.filter { it.direction == "expense" }
    val categoryTotals = expenses
        .groupBy { it.categoryId }
        .map { (categoryId, items) ->
            CategoryTotal(category = categoryId, amountMinor = items.sumOf { it.amountMinor })
        }
        .sortedByDescending { it.amountMinor }
    return PeriodSummary(
        label = label,
        tripDays = tripDays,
        totalExpenseMinor = expenses.sumOf { it.amountMinor },
        categoryTotals = categoryTotals,
    )
}

// 撤销删除后把恢复的卡片并回时间轴：同一天追加尚未出现的条目并累加支出，没有的日期按倒序插入。
// 没有条目的卡片（总会附带的"今天"）和恢复出的月/年汇总都不并入；Room 之后的回流会重建完整时间轴。
private fun mergeDayGroups(
    current: List<MomentDayGroup>,
    restored: List<MomentDayGroup>,
): List<MomentDayGroup> {
    val merged = current.toMutableList()
    // Cards without entries are skipped, which drops the today card that buildDayGroupsFrom always
    // adds.
    for (group in restored.filter { it.entries.isNotEmpty() }) {
        val idx = merged.indexOfFirst { it.date == group.date }
        if (idx < 0) {
            // A date not yet on screen is appended without summaries and moved into place by the
            // final sort.
            merged.add(group.copy(monthSummary = null, yearSummary = null))
            continue
        }
        // Entries already present by id are not added again, and only added expenses raise the
        // total, so merging the same restore twice changes nothing. Example: a day with entry a
        // and total 500, restored [a, b expense 200], becomes [a, b] with total 700.
        val added = group.entries.filter { e -> merged[idx].entries.none { it.id == e.id } }
        merged[idx] = merged[idx].copy(
            entries = merged[idx].entries + added,
            totalExpenseMinor = merged[idx].totalExpenseMinor + added.filter { it.direction == "expense" }.sumOf { it.amountMinor },
        )
    }
    // The sort is stable, so existing cards keep their newest-first order and appended dates land
    // by date.
    return merged.sortedByDescending { it.date }
}

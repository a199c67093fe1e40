/*
 * Holds the editable state of the quick-record home screen and turns it into saved transactions,
 * seeded categories, day-trip flags and cloud pushes. The UI reads `state` and calls the
 * `on*Changed` methods, which each replace one field of the immutable `HomeUiState`. Persistence
 * runs in `viewModelScope` coroutines through the repository and the optional DAOs. `submit` saves
 * a snapshot of the form, attaches photos, clears the per-record fields and emits `savedEvent`. It
 * then calls `pushToCloud`, which reports progress through `cloudSyncState`.
 */
package com.pribenex.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pribenex.App
import com.pribenex.core.images.LocalPhotoStore
import com.pribenex.core.money.AmountInput
import com.pribenex.data.catalog.CategoryCatalog
import com.pribenex.data.local.dao.AttachmentDao
import com.pribenex.data.local.dao.CategoryDao
import com.pribenex.data.local.dao.TransactionDao
import com.pribenex.data.local.entity.CategoryEntity
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.data.repository.QuickRecordInput
import com.pribenex.data.repository.QuickRecordRepository
import com.pribenex.photos.PhotoAttachmentRepository
import com.pribenex.util.AppLog
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every DAO is nullable with a null default; when one is absent, the work that needs it is skipped
 * (category seeding, photo attachments, usage checks) and the rest of the view model still runs.
 */
class HomeViewModel(
    private val repository: QuickRecordRepository,
    private val attachmentDao: AttachmentDao? = null,
    private val categoryDao: CategoryDao? = null,
    private val transactionDao: TransactionDao? = null,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val userId: String = "local-anonymous-user",
    application: Application,
) : AndroidViewModel(application) {

    /**
     * The first entry date comes from the injected clock, so a fixed clock gives a predictable
     * starting day.
     */
    private val _state = MutableStateFlow(HomeUiState(entryDate = LocalDate.now(clock)))
    /** 记录最近一次由用户显式选择日期的日期，用于防止跨日修正覆盖用户选择 */
    private var datePickedOn: LocalDate? = null
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    /**
     * With no replay and no buffer, `emit` reaches only collectors subscribed at that moment, so a
     * screen that is not collecting misses the saved event.
     */
    private val _savedEvent = MutableSharedFlow<Unit>()
    val savedEvent: SharedFlow<Unit> = _savedEvent.asSharedFlow()

    /** 预设支出分类名称（按顺序），用于写入种子分类 */
    private val expenseSeedNames = CategoryCatalog.presetNamesInOrder

    /**
     * The two launches run concurrently and neither waits for the other, so the day-trip flag and
     * the category list can arrive in either order.
     */
    init {
        // 从持久化状态加载当天出差
        viewModelScope.launch { refreshDayTrip() }

        // 分类表为空时写入预设分类，否则补齐缺失分类并清理孤立分类，然后持续观察分类变化
        viewModelScope.launch {
            // Without a category DAO the category list keeps its initial value from `HomeUiState`.
            val catDao = categoryDao ?: return@launch
            val cats = withContext(Dispatchers.IO) { catDao.findAll() }
            // An empty table gets the full preset list; otherwise income categories are removed,
            // orphans are cleaned up and only the missing presets are added.
            if (cats.isEmpty()) {
                seedDefaultCategories(catDao)
            } else {
                withContext(Dispatchers.IO) {
                    seedCategoryDefaults(catDao)
                }
            }
            // `collect` keeps this coroutine alive for the view model's lifetime, and each emitted
            // list is pushed to the UI state.
            catDao.observeByUser(userId).collect { categories ->
                applyCategoryList(categories)
            }
        }
    }

    /**
     * Seeded rows take their sort order from their position in the preset list, so the first name
     * gets 0, the second 1, and so on.
     */
    private suspend fun seedDefaultCategories(catDao: CategoryDao) {
        val now = Instant.now()
        expenseSeedNames.forEachIndexed { index, name ->
            catDao.upsert(
                CategoryEntity(
                    id = UUID.randomUUID().toString(),
                    userId = userId,
                    name = name,
                    direction = "expense",
                    sortOrder = index,
                    createdAt = now,
                    updatedAt = now,
                ),
            )
        }
    }

    private suspend fun seedMissingExpenseCategories(catDao: CategoryDao, existingNames: Set<String>) {
        val now = Instant.now()
        val missingExpense = expenseSeedNames.filter { it !in existingNames }
        // New rows are appended after the current maximum; for example, with a highest `sortOrder`
        // of 12 the missing names get 13, 14 and so on, and an empty result starts them at 1.
        val maxOrder = catDao.findAll().maxOfOrNull { it.sortOrder } ?: 0
        var nextOrder = maxOrder + 1
        missingExpense.forEach { name ->
            catDao.upsert(
                CategoryEntity(
                    id = UUID.randomUUID().toString(),
                    userId = userId, name = name, direction = "expense",
                    sortOrder = nextOrder++,
                    createdAt = now, updatedAt = now,
                ),
            )
        }
    }

    /** 软删除“其他”，以及不在预设中、从未被交易使用、且没有分组的孤立自定义分类 */
    private suspend fun cleanupExtraCategories(catDao: CategoryDao, now: Instant) {
        val presets = CategoryCatalog.presetNames
        catDao.softDeleteByName(userId = userId, name = "其他", updatedAt = now, deletedAt = now)
        // If there is no transaction DAO or the query throws, the set is empty, and then every
        // non-preset category without a group counts as unused.
        val usedCategoryIds = try {
            transactionDao?.getAll(userId)?.map { it.categoryId }?.toSet() ?: emptySet()
        } catch (e: Exception) {
            emptySet()
        }
        // Transaction `categoryId` values are matched against category names, which fits `submit`
        // storing the selected name (or "日记") as `categoryId`.
        val orphans = catDao.findAll().filter {
            it.userId == userId && it.name !in presets && it.name !in usedCategoryIds && it.groupName.isNullOrBlank()
        }
        orphans.forEach { catDao.softDeleteById(it.id, updatedAt = now, deletedAt = now) }
        if (orphans.isNotEmpty()) AppLog.i("HomeVM", "已清理孤立分类: ${orphans.map { it.name }}")
    }

    /**
     * 软删除收入分类并清理多余分类，再按数据库中已有的分类名补齐缺失的支出分类。
     */
    private suspend fun seedCategoryDefaults(dao: CategoryDao) {
        // 确保收入分类被软删除
        val now = Instant.now()
        dao.softDeleteIncome(userId, now, now)
        cleanupExtraCategories(dao, now)

        // Names are read only after both deletion steps, so the set reflects the rows as they
        // stand after cleanup.
        val existingNames = dao.findAll().map { it.name }.toSet()
        seedMissingExpenseCategories(dao, existingNames)
    }

    /**
     * 把数据库查出来的分类列表更新到 UI State，分类名按字典序排序。
     *
     * 用 [presetNames] 区分系统预设和自定义分类，
     * 自定义分类按 [groupName] 分组，分组为空白时归入「其它」。
     */
    private fun applyCategoryList(entities: List<CategoryEntity>) {
        val names = entities.map { it.name }.sorted()
        val presetNames = CategoryCatalog.presetNames
        // Only non-preset names get an entry in the group map; a preset name is never a key here.
        val groups = entities
            .filter { it.name !in presetNames }
            .associate { it.name to (it.groupName?.takeIf { g -> g.isNotBlank() } ?: CategoryCatalog.OTHER_GROUP_TITLE) }
        _state.update { it.copy(categories = names, categoryGroups = groups) }
    }

    fun onAmountChanged(value: String) {
        _state.update { it.copy(amount = AmountInput.sanitize(value)) }
    }

    fun onCategoryChanged(value: String) {
        _state.update { it.copy(categoryId = value) }
    }

    /** 在指定主组下新建分类 */
    fun addCustomCategory(name: String, groupTitle: String): Boolean {
        // A name is rejected if it is blank after trimming or already listed under any letter
        // case. Such a rejection returns false and leaves the state unchanged.
        val trimmed = name.trim()
        if (trimmed.isBlank()) return false
        val current = _state.value
        if (current.categories.any { it.equals(trimmed, ignoreCase = true) }) return false

        // 校验主组有效性
        val validGroup = if (groupTitle in CategoryCatalog.assignableGroupTitles) groupTitle else CategoryCatalog.OTHER_GROUP_TITLE

        // 乐观更新
        _state.update { s ->
            s.copy(
                categoryId = trimmed,
                categories = (s.categories + trimmed).sorted(),
                categoryGroups = s.categoryGroups + (trimmed to validGroup),
            )
        }

        // 持久化到本地数据库
        val catDao = categoryDao ?: return true
        // The method returns true before the write finishes. Once the row is stored, the category
        // observer replaces the optimistic lists with the database contents.
        viewModelScope.launch { addCustomCategoryEntry(catDao, trimmed, validGroup) }
        return true
    }

    private suspend fun addCustomCategoryEntry(dao: CategoryDao, trimmed: String, safeGroup: String) {
        try {
            // Like the missing-preset seeding, the new category goes after the current highest
            // `sortOrder`.
            val maxOrder = dao.findAll().maxOfOrNull { it.sortOrder } ?: 0
            val now = Instant.now()
            dao.upsert(
                CategoryEntity(
                    id = UUID.randomUUID().toString(),
                    userId = userId,
                    name = trimmed,
                    direction = "expense",
                    groupName = safeGroup,
                    sortOrder = maxOrder + 1,
                    createdAt = now,
                    updatedAt = now,
                ),
            )
            AppLog.i("HomeVM", "新增自定义分类「$trimmed」→ 归属「$safeGroup」")
        } catch (e: Exception) {
            AppLog.e("HomeVM", "新增自定义分类失败", e)
            // On failure only a message is set; the name already added to the in-memory lists is
            // not removed here.
            update { it.copy(message = "新增分类失败: ${e.message?.take(40)}") }
        }
    }

    fun onCityChanged(value: String) {
        _state.update { it.copy(city = value) }
    }

    fun onPlaceChanged(value: String) {
        _state.update { it.copy(place = value) }
    }

    fun onProjectChanged(value: String) {
        _state.update { it.copy(project = value) }
    }

    fun onReimbursementChanged(value: String) {
        _state.update { it.copy(reimbursementStatus = value) }
    }

    fun onPeopleChanged(value: String) {
        _state.update { it.copy(people = value) }
    }

    fun onMoodChanged(value: String) {
        _state.update { it.copy(mood = value) }
    }

    fun onTagsChanged(value: String) {
        _state.update { it.copy(tags = value) }
    }

    fun onNoteChanged(value: String) {
        _state.update { it.copy(note = value) }
    }

    /** 用户显式选择日期：覆盖 entryDate */
    fun onDateChanged(value: LocalDate) {
        // Recording today's date, not the chosen date, lets `refreshDateIfStale` skip correction
        // for the rest of that day only.
        datePickedOn = LocalDate.now(clock)
        _state.update { it.copy(entryDate = value) }
        viewModelScope.launch { refreshDayTrip() }
    }

    /**
     * 跨日自动修正：若用户未主动选日期且当前日期过期，将日期修正为真实系统日期。
     * - 如果用户刚在今天点了日期选择器（datePickedOn == today），跳过跨日修正。
     * - 如果当前已是系统日期，noop。
     */
    fun refreshDateIfStale() {
        val systemToday = LocalDate.now(clock)
        if (_state.value.entryDate == systemToday) return
        // For example, if the user picks an earlier date on day D, then `datePickedOn` is D and
        // calls on day D leave it alone. On day D+1 the check fails and the date is reset to D+1.
        if (datePickedOn == systemToday) return
        AppLog.i("HomeVM", "跨日修正 entryDate: ${_state.value.entryDate} → $systemToday")
        _state.update { it.copy(entryDate = systemToday) }
        viewModelScope.launch { refreshDayTrip() }
    }

    /** 切换当天出差状态并持久化 */
    fun onTripChanged(value: Boolean) {
        _state.update { it.copy(isTrip = value) }
        // The date is read right after the toggle, so the flag is saved for the day shown at that
        // moment even if the date changes before the write runs.
        val date = _state.value.entryDate
        viewModelScope.launch {
            try {
                repository.setDayTrip(userId, date, value)
                AppLog.i("HomeVM", "当天出差已设为 $value ($date)")
            } catch (e: Exception) {
                AppLog.e("HomeVM", "设置当天出差失败", e)
                // The optimistic `isTrip` value stays set even when saving fails; only the message
                // reports the error.
                update { it.copy(message = "出差状态保存失败: ${e.message?.take(40)}") }
            }
        }
    }

    /** 从持久化存储刷新当天出差状态 */
    private suspend fun refreshDayTrip() {
        try {
            val date = _state.value.entryDate
            val tripOn = repository.isDayTrip(userId, date)
            // The date is checked again after the read, so a slow answer for an old date does not
            // overwrite the flag after the user has moved to another day.
            if (_state.value.entryDate == date) {
                update { it.copy(isTrip = tripOn) }
            }
        } catch (e: Exception) {
            AppLog.e("HomeVM", "读取当天出差状态失败", e)
        }
    }

    fun addPhoto(uri: String) {
        _state.update { it.copy(photoUris = it.photoUris + uri) }
    }

    fun removePhoto(index: Int) {
        _state.update { s ->
            val mutable = s.photoUris.toMutableList()
            // An index outside the list leaves the photos unchanged, without throwing.
            if (index in mutable.indices) mutable.removeAt(index)
            s.copy(photoUris = mutable)
        }
    }

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    fun submit() {
        // The form is copied once, before the launch, so edits made while saving do not change
        // this record.
        val snapshot = _state.value
        // A note without an amount is the day's diary: the amount-0 "日记" transaction.
        val diaryOnly = snapshot.amount.isBlank()
        update { it.copy(isSaving = true) }
        viewModelScope.launch {
            try {
                // 保存本地记录，通知界面并推送到云端
                val transaction = repository.saveQuickRecord(
                    QuickRecordInput(
                        userId = userId,
                        amountText = if (diaryOnly) "0" else snapshot.amount,
                        direction = snapshot.direction,
                        categoryId = if (diaryOnly) "日记" else snapshot.categoryId,
                        entryDate = snapshot.entryDate,
                        occurredAt = Instant.now(clock),
                        city = snapshot.city.ifBlank { null },
                        place = snapshot.place.ifBlank { null },
                        project = snapshot.project.ifBlank { null },
                        reimbursementStatus = snapshot.reimbursementStatus,
                        people = snapshot.people.ifBlank { null },
                        mood = snapshot.mood.ifBlank { null },
                        tagsText = snapshot.tags,
                        note = snapshot.note,
                        isTrip = snapshot.isTrip,
                    ),
                )
                // 照片保存为该交易的附件（先复制到应用目录，复制失败则保留原 uri）
                val dao = attachmentDao
                if (dao != null) {
                    val app = getApplication<Application>()
                    for (uri in snapshot.photoUris) {
                        val localUri = withContext(Dispatchers.IO) { LocalPhotoStore.importToLocal(app, uri) } ?: uri
                        PhotoAttachmentRepository(dao).addLocalPhoto(userId, "transaction", transaction.id, localUri)
                    }
                }
                // The day-level fields (date, trip, city) stay for the next record.
                update { it.copy(amount = "", categoryId = "", note = "", photoUris = emptyList(), isSaving = false) }
                // The saved event is emitted only after the record and all its photo attachments
                // are stored.
                _savedEvent.emit(Unit)
                // The cloud push runs in its own coroutine, so its failures are reported through
                // `cloudSyncState` and never reach the save error handler above.
                pushToCloud(transaction)
            } catch (e: Exception) {
                AppLog.e("HomeVM", "保存失败", e)
                update { it.copy(isSaving = false, message = "保存失败: ${e.message?.take(40)}") }
            }
        }
    }

    /**
     * Thin wrapper over `_state.update`; the two forms are used interchangeably in this class.
     */
    private fun update(transform: (HomeUiState) -> HomeUiState) {
        _state.update(transform)
    }

    /** 将交易及其当天日记、照片附件推送到云端，并更新同步状态 */
    private fun pushToCloud(transaction: TransactionEntity) {
        // If the application object is not `App`, the method returns without touching the sync
        // state.
        val app = getApplication<Application>() as? App ?: return
        val sm = app.syncManager
        if (sm == null) {
            AppLog.w("HomeVM", "云同步未配置，跳过云端推送")
            _state.update { it.copy(cloudSyncState = CloudSyncState.FAILED, cloudSyncMsg = "云同步未配置") }
            return
        }
        _state.update { it.copy(cloudSyncState = CloudSyncState.SYNCING, cloudSyncMsg = null) }
        viewModelScope.launch {
            try {
                // 1. 推送日记
                val entry = repository.getDailyEntryOrCreate(userId, transaction.entryDate)
                AppLog.i("HomeVM", "推送日记到云端: id=${entry.id} date=${entry.entryDate}")
                val entryOk = sm.pushDailyEntry(entry)
                AppLog.i("HomeVM", "日记推送: ${if (entryOk) "成功" else "失败"}")

                // 2. 推送交易
                AppLog.i("HomeVM", "推送交易到云端: id=${transaction.id} amount=${transaction.amountMinor} dir=${transaction.direction}")
                val txOk = sm.pushTransaction(transaction)
                AppLog.i("HomeVM", "交易推送: ${if (txOk) "成功" else "失败"}")

                // 3. 上传关联的照片附件
                val attachments = attachmentDao?.getAll().orEmpty()
                    .filter { it.ownerType == "transaction" && it.ownerId == transaction.id }
                AppLog.i("HomeVM", "待上传照片: ${attachments.size} 张")

                var photoOk = 0
                var photoFail = 0
                for (att in attachments) {
                    // An attachment without a local path is skipped and counts as neither success
                    // nor failure.
                    val path = att.localUri ?: continue
                    val b64 = sm.encodePhotoToBase64(path)
                    if (b64 == null) {
                        photoFail++
                        AppLog.w("HomeVM", "照片Base64编码失败: ${path.take(50)}...")
                        continue
                    }
                    val ok = sm.pushAttachmentWithPhoto(att, b64)
                    if (ok) {
                        photoOk++
                        AppLog.i("HomeVM", "照片上传成功: ${att.id}")
                        // 标记为已上传
                        attachmentDao?.upsert(att.copy(uploadStatus = "uploaded"))
                    } else {
                        photoFail++
                        AppLog.w("HomeVM", "照片上传失败: ${att.id}")
                    }
                }

                // For example, two of three photos uploaded gives " 照片2/3"; with no attachments
                // the photo part is omitted.
                val photoInfo = if (attachments.isNotEmpty()) " 照片${photoOk}/${attachments.size}" else ""
                val summary = "日记${if (entryOk) "✓" else "✗"} 交易${if (txOk) "✓" else "✗"}$photoInfo"
                AppLog.i("HomeVM", "云端同步完成: $summary")

                // Photo results affect only the log summary, never the sync state.
                if (entryOk && txOk) {
                    _state.update { it.copy(cloudSyncState = CloudSyncState.SYNCED, cloudSyncMsg = "已同步到云端") }
                } else {
                    // The state is FAILED only when both the entry and the transaction pushes
                    // failed. If one of them succeeded, the state is SYNCED with "部分同步成功".
                    val detail = if (!entryOk && !txOk) "云端同步失败" else "部分同步成功"
                    _state.update { it.copy(
                        cloudSyncState = if (entryOk || txOk) CloudSyncState.SYNCED else CloudSyncState.FAILED,
                        cloudSyncMsg = detail,
                    ) }
                }
            } catch (e: Exception) {
                AppLog.e("HomeVM", "云端推送异常", e)
                // Any exception during the push, including from the repository lookup, ends the
                // sync as FAILED with up to the first 30 characters of its message.
                _state.update { it.copy(cloudSyncState = CloudSyncState.FAILED, cloudSyncMsg = "网络异常: ${e.message?.take(30)}") }
            }
        }
    }
}

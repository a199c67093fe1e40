/*
 * Holds the UI state for one user's ledger on one date. At construction, two collectors copy the
 * repository's diary entry and transactions into a single StateFlow. The screen sends edits
 * through onDiaryChanged and starts a save with saveDiary. Once the user has typed, later entry
 * emissions no longer overwrite the diary text. A save writes locally first and reports success
 * through saveCompletedCount. Only then is the saved entity handed to the optional push function,
 * whose outcome is only logged.
 */
package com.pribenex.ui.ledger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.repository.DailyLedgerRepository
import com.pribenex.data.repository.toPreview
import com.pribenex.util.AppLog
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DailyLedgerViewModel(
    private val repository: DailyLedgerRepository,
    private val userId: String = "local-anonymous-user",
    private val date: LocalDate,
    private val clock: Clock = Clock.systemDefaultZone(),
    private val pushEntry: (suspend (DailyEntryEntity) -> Boolean)? = null,
    private val applicationScope: CoroutineScope? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(DailyLedgerUiState(entryDate = date))
    val state: StateFlow<DailyLedgerUiState> = _state.asStateFlow()
    /**
     * Set by onDiaryChanged and never reset, so it stays true for the rest of this ViewModel's
     * life; the entry collector reads it.
     */
    private var editedByUser: Boolean = false

    /**
     * Amounts are stored in minor units, so 12345 becomes "123.45"; format uses the default
     * locale, so the decimal separator may differ.
     */
    val totalExpenseText: String
        get() = "%.2f".format(_state.value.totalExpenseMinor / 100.0)

    init {
        viewModelScope.launch {
            repository.observeEntry(userId, date).collect { entry ->
                _state.update {
                    // 用户编辑过后，不再用仓库回流覆盖日记文本。
                    if (!editedByUser) {
                        it.copy(diaryText = entry?.diaryText.orEmpty())
                    } else {
                        it
                    }
                }
            }
        }
        viewModelScope.launch {
            repository.observeTransactions(userId, date).collect { transactions ->
                _state.update {
                    // Only transactions whose direction is exactly "expense" count toward the
                    // total. For example, expenses of 500 and 250 plus an income of 1000 give 750.
                    // The preview list keeps every transaction.
                    it.copy(
                        totalExpenseMinor = transactions
                            .filter { transaction -> transaction.direction == "expense" }
                            .sumOf { transaction -> transaction.amountMinor },
                        transactions = transactions.map { transaction -> transaction.toPreview() },
                    )
                }
            }
        }
    }

    fun onDiaryChanged(value: String) {
        editedByUser = true
        _state.update { it.copy(diaryText = value) }
    }

    fun saveDiary() {
        // Ignores the call while a save is already in progress.
        if (_state.value.isSavingDiary) return
        // The text is captured before launching, so edits made while the save runs are not part of
        // this write.
        val diaryText = _state.value.diaryText
        viewModelScope.launch {
            _state.update { it.copy(isSavingDiary = true) }
            val saved = try {
                repository.saveDiary(
                    userId = userId,
                    date = date,
                    diaryText = diaryText,
                    updatedAt = Instant.now(clock),
                )
            } catch (e: Exception) {
                // On failure, the error text is cut to 60 characters for the message and no push
                // happens.
                AppLog.e("LedgerVM", "日记本地保存失败", e)
                _state.update {
                    it.copy(isSavingDiary = false, message = "保存失败: ${e.message?.take(60)}")
                }
                return@launch
            }
            // saveCompletedCount increases on every successful save, so observers can react to
            // each save even when the text has not changed.
            _state.update {
                it.copy(
                    isSavingDiary = false,
                    saveCompletedCount = it.saveCompletedCount + 1,
                )
            }
            // Runs only after the local save succeeded, so the cloud result never changes the
            // saved state.
            pushDiaryInBackground(saved)
        }
    }

    /** 云端推送不影响「已保存」状态。 */
    private fun pushDiaryInBackground(entry: DailyEntryEntity) {
        val push = pushEntry ?: return
        // When applicationScope is given, the push can outlive this ViewModel; otherwise it is
        // cancelled together with viewModelScope.
        val scope = applicationScope ?: viewModelScope
        scope.launch {
            // A thrown exception is logged and then treated like a false result, so both cases end
            // in the same failure log.
            val synced = try {
                push(entry)
            } catch (e: Exception) {
                AppLog.w("LedgerVM", "日记云端推送异常: ${e.message}")
                false
            }
            if (synced) {
                AppLog.i("LedgerVM", "日记已同步云端")
            } else {
                AppLog.w("LedgerVM", "日记云端同步失败（已置 pending，下次启动增量备份会重试）")
            }
        }
    }

    /**
     * Clears the one-off message after the screen has shown it.
     */
    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    class Factory(
        private val repository: DailyLedgerRepository,
        private val userId: String,
        private val date: LocalDate,
        private val pushEntry: (suspend (DailyEntryEntity) -> Boolean)? = null,
        private val applicationScope: CoroutineScope? = null,
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a DailyLedgerViewModel, leaving clock at the system
         * default zone.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return DailyLedgerViewModel(
                repository = repository,
                userId = userId,
                date = date,
                pushEntry = pushEntry,
                applicationScope = applicationScope,
            ) as T
        }
    }
}

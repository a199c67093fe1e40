/*
 * Synchronizes local diary entries, transactions and photo attachments with a Supabase REST
 * backend, keeping Room, the SharedStore cache and a last-sync timestamp in shared preferences in
 * step. A pull fetches all three tables for a user and parses rows into entities. Each row is
 * written to Room unless the local row's sync state says to keep the local copy. Base64 photos are
 * restored to files, and the applied rows are merged into SharedStore. Pushes refresh the auth
 * token and upsert one record with up to three attempts; on success they record the synced copy in
 * SharedStore and, for most kinds, Room. Incremental backup feeds each table's pending rows
 * through those push methods, and both a successful pull and a finished backup stamp the last-sync
 * time.
 */
package com.pribenex.sync

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.pribenex.auth.AuthManager
import com.pribenex.data.local.PribeNexDatabase
import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.util.AppLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/**
 * Supabase Cloud Sync Manager.
 *
 * Syncs local data to the cloud with retry.
 * Uses Retrofit + kotlinx.serialization for REST API calls.
 */
class SupabaseSyncManager(
  private val db: PribeNexDatabase,
  internal val context: Context
) {
  /**
   * Private preferences file that holds only the wall-clock millis of the last successful pull or
   * backup, under the key "last_full_sync".
   */
  private val prefs: SharedPreferences = context.getSharedPreferences("sync_state", Context.MODE_PRIVATE)

  /**
   * Returns 0 when nothing has been saved yet, so the freshness check below sees a huge age and
   * reports stale.
   */
  private fun lastSyncTime(): Long = prefs.getLong("last_full_sync", 0)

  private fun saveSyncTime() {
    // apply() writes asynchronously, so a crash right after this call can lose the timestamp; the
    // next check then simply treats the cache as stale.
    prefs.edit().putLong("last_full_sync", System.currentTimeMillis()).apply()
  }

  /** Last full sync happened less than 30 seconds ago. */
  private fun isCacheFresh(): Boolean = System.currentTimeMillis() - lastSyncTime() < 30_000L

  // ── Pull: fetch all data from cloud ──────────────────

  /**
   * Pull result: cloud rows validated into Entity POJOs.
   */
  suspend fun pullAll(userId: String): PullResult = withContext(Dispatchers.IO) {
    // Runs the whole pull on the IO dispatcher because it does network calls, Room queries and
    // file writes for restored photos.
    pullAllRemote(userId)
  }

  /**
   * Check cache freshness; if stale, pull from cloud.
   */
  suspend fun pullIfStale(userId: String) {
    AppLog.i("Sync", "[pullIfStale] 检查缓存新鲜度...")
    // Freshness is taken from SharedStore, not from the private isCacheFresh of this class.
    val fresh = SharedStore.isCacheFresh()
    // A failed DAO query is treated as "no data" so the method still decides and logs instead of
    // throwing.
    val dbHasData = try { db.dailyEntryDao().getAll(userId).isNotEmpty() } catch (_: Exception) { false }
    AppLog.i("Sync", "[pullIfStale] cacheFresh=$fresh dbHasData=$dbHasData")
    // Only a fresh cache skips the pull; the two branches below differ only in the log line, and
    // both fall through to pullAll.
    if (fresh) {
      AppLog.i("Sync", "[pullIfStale] 缓存新鲜 → 跳过云端拉取")
      return
    }
    if (!dbHasData && !SharedStore.hasCacheData()) {
      AppLog.i("Sync", "[pullIfStale] DB和缓存均为空 → 执行全量拉取")
    } else {
      AppLog.i("Sync", "[pullIfStale] 缓存过期但有本地数据 → 后台拉取")
    }
    // The PullResult is discarded here; callers read the outcome through Room and SharedStore.
    pullAll(userId)
  }

  /**
  * 从云端全量拉取所有数据覆盖本地缓存。
  */
  private suspend fun pullAllRemote(userId: String): PullResult {
    // Called outside the try block, so a token refresh failure propagates to the caller instead of
    // becoming an empty PullResult.
    AuthManager.ensureFreshToken()
    AppLog.i("Sync", "[pullAll] 开始从云端拉取全量数据...")
    try {
      val api = SupabaseProvider.api
      // PostgREST-style equality filter, e.g. userId "u1" becomes "eq.u1", passed to each table
      // query.
      val filter = "eq.$userId"

      // The three fetches run one after another; if any throws, nothing is written and the catch
      // returns an empty PullResult.
      val entriesRaw  = api.getEntries(filter)
      val txsRaw      = api.getTransactions(filter)
      val attsRaw     = api.getAttachments(filter)

      // Rows without an id or with a missing or unparseable date are dropped by the parsers rather
      // than failing the pull.
      val entries      = entriesRaw.mapNotNull { parseEntry(it) }
      val transactions = txsRaw.mapNotNull { parseTransaction(it) }
      val attachments  = attsRaw.mapNotNull  { parseAttachment(it) }

      AppLog.i("Sync", "[pullAll] 云端返回: entries=${entries.size} txs=${transactions.size} atts=${attachments.size}")

      // One timestamp for the whole pull, so every applied row gets the same updatedAt regardless
      // of the server value.
      val now = Instant.now()

      // 保护本地尚未备份的数据，不被云端数据覆盖；被保护的本地项原样保留在结果中
      var skippedPending = 0
      var photosRestored = 0
      // Collects what the caller should see: cloud rows that were applied plus local rows that
      // were protected.
      val appliedEntries = mutableListOf<DailyEntryEntity>()
      for (entity in entries) {
        // A null local row means the id is new locally; its null syncState is what
        // shouldApplyPulledRecord is asked about.
        val local = db.dailyEntryDao().getById(entity.id)
        if (!shouldApplyPulledRecord(local?.syncState)) {
          AppLog.w("Sync", "[pullAll] 跳过覆盖本地未备份日记（保护用户输入）: ${entity.id}")
          skippedPending++
          if (local != null) {
            // The protected local copy goes into the result so the cache merge below does not
            // replace it with the cloud version.
            appliedEntries.add(local)
          }
        } else {
          // Room upserts happen one by one; if a later one throws, earlier writes stay committed
          // while the method returns an empty result.
          val merged = entity.copy(updatedAt = now)
          db.dailyEntryDao().upsert(merged)
          appliedEntries.add(merged)
        }
      }

      val appliedTransactions = mutableListOf<TransactionEntity>()
      for (tx in transactions) {
        // Transactions follow the same keep-or-apply rule as diary entries, keyed by the same id
        // lookup.
        val local = db.transactionDao().getById(tx.id)
        if (!shouldApplyPulledRecord(local?.syncState)) {
          AppLog.w("Sync", "[pullAll] 跳过覆盖本地未备份记录（保护用户输入）: ${tx.id}")
          skippedPending++
          if (local != null) {
            appliedTransactions.add(local)
          }
        } else {
          val merged = tx.copy(updatedAt = now)
          db.transactionDao().upsert(merged)
          appliedTransactions.add(merged)
        }
      }

      // 恢复照片（Base64 → 本地文件路径）
      val appliedAttachments = mutableListOf<AttachmentEntity>()
      // Attachments are not checked against local sync state; every parsed attachment is upserted.
      for (att in attachments) {
        val storagePath = att.storagePath
        // storagePath here holds the Base64 payload set by parseAttachment; values starting with
        // "http" are treated as links and left as they are.
        val restoredPath = if (!storagePath.isNullOrEmpty() && !storagePath.startsWith("http")) {
          restorePhotoFromBase64(storagePath, att.ownerType, att.ownerId)
        } else null

        // On a successful restore the Base64 text is cleared so Room and the cache store only the
        // file URI; a failed restore keeps the row unchanged, payload included.
        val finalAtt = if (restoredPath != null) {
          photosRestored++
          att.copy(storagePath = null, localUri = restoredPath, syncState = "synced")
        } else att

        val applied = finalAtt.copy(updatedAt = now)
        db.attachmentDao().upsert(applied)
        appliedAttachments.add(applied)
      }

      // 用合并后的数据刷新显示缓存
      if (appliedEntries.isNotEmpty()) {
        // Merged by id, so local records absent from the pull (not yet backed up) stay in the
        // cache; an empty pull leaves it as it was.
        SharedStore.mergeEntries(appliedEntries)
      }
      // Skipped when empty so a pull with no transactions leaves the cached list untouched.
      if (appliedTransactions.isNotEmpty()) {
        SharedStore.mergeTransactions(appliedTransactions)
      }
      // 附件元数据按 id 合并，缓存与数据库一样存恢复后的本地路径
      if (appliedAttachments.isNotEmpty()) {
        SharedStore.mergeAttachments(appliedAttachments)
      }

      // Reached only when every step above succeeded; failed pulls leave the previous timestamp so
      // a later freshness check still sees a stale cache.
      saveSyncTime()
      AppLog.i("Sync", "[pullAll] ✅ 完成: entries=${appliedEntries.size} txs=${appliedTransactions.size} atts=${attachments.size} photosRestored=$photosRestored 跳过本地未备份=$skippedPending | 缓存已同步")
      return PullResult(appliedEntries, appliedTransactions, appliedAttachments)
    } catch (e: HttpException) {
      // The error body is read at most once and cut to 500 characters for the log; a failure while
      // reading it falls back to the exception message.
      val body = try { e.response()?.errorBody()?.string()?.take(500) } catch (_: Exception) { null }
      AppLog.e("Sync", "[pullAll] HTTP ${e.code()}: ${body ?: e.message()}", e)
      // HTTP failures and any other exception both yield an empty PullResult, so callers cannot
      // tell a failed pull from an empty account by the result alone.
      return PullResult()
    } catch (e: Exception) {
      AppLog.e("Sync", "[pullAll] 失败: ${e.message}", e)
      return PullResult()
    }
  }

  // ── Push ──

  suspend fun pushDailyEntry(entry: DailyEntryEntity): Boolean = withContext(Dispatchers.IO) {
    // Each push refreshes the token itself, so it works when called alone as well as from
    // backupIncremental.
    AuthManager.ensureFreshToken()
    // retry swallows exceptions and reports false after three failed attempts; the local updates
    // below run only on success.
    val ok = retry(3) { upsertDailyEntryRemote(entry) }
    if (ok) {
      // 1. 更新 SharedStore 内存 + 磁盘
      val synced = entry.copy(syncState = "synced", updatedAt = Instant.now())
      // Replaces the cached entry with the same id in place, or appends it when the cache has not
      // seen this id yet.
      val idx = SharedStore.entries.indexOfFirst { it.id == entry.id }
      if (idx >= 0) SharedStore.entries[idx] = synced else SharedStore.entries.add(synced)
      // The cache is saved to disk before Room is touched, so a Room failure, which is ignored,
      // still leaves the cache marked synced.
      SharedStore.saveEntries()
      // 2. 更新 Room DB
      try { db.dailyEntryDao().updateSyncState(entry.id, "synced", Instant.now()) } catch (_: Exception) {}
    }
    return@withContext ok
  }

  suspend fun pushTransaction(tx: TransactionEntity): Boolean = withContext(Dispatchers.IO) {
    AuthManager.ensureFreshToken()
    // Same flow as pushDailyEntry, applied to the transaction list and the transaction DAO.
    val ok = retry(3) { upsertTransactionRemote(tx) }
    if (ok) {
      // 1. 更新 SharedStore 内存 + 磁盘
      val synced = tx.copy(syncState = "synced", updatedAt = Instant.now())
      val idx = SharedStore.transactions.indexOfFirst { it.id == tx.id }
      if (idx >= 0) SharedStore.transactions[idx] = synced else SharedStore.transactions.add(synced)
      // Saved before the Room update; an exception from the DAO is swallowed and the method still
      // returns true.
      SharedStore.saveTransactions()
      // 2. 更新 Room DB
      try { db.transactionDao().updateSyncState(tx.id, "synced", Instant.now()) } catch (_: Exception) {}
    }
    // Returns the remote outcome only; local bookkeeping failures do not change it.
    return@withContext ok
  }

  suspend fun pushAttachment(att: AttachmentEntity): Boolean = withContext(Dispatchers.IO) {
    AuthManager.ensureFreshToken()
    // Pushes metadata without photo bytes through upsertAttachmentRemote.
    val ok = retry(3) { upsertAttachmentRemote(att) }
    if (ok) {
      // 只更新 SharedStore 内存 + 磁盘
      val idx = SharedStore.attachments.indexOfFirst { it.id == att.id }
      // Stores the attachment as given: unlike the other pushes, it is not stamped synced or
      // uploaded here, and Room is not updated.
      if (idx >= 0) SharedStore.attachments[idx] = att else SharedStore.attachments.add(att)
      SharedStore.saveAttachments()
    }
    return@withContext ok
  }

  /**
   * Push an attachment entity with its photo bytes as Base64.
   */
  suspend fun pushAttachmentWithPhoto(att: AttachmentEntity, base64Data: String): Boolean = withContext(Dispatchers.IO) {
    AuthManager.ensureFreshToken()
    // The Base64 text is sent with the metadata in the same upsert.
    val ok = retry(3) { upsertAttachmentWithPhotoRemote(att, base64Data) }
    if (ok) {
      // Marks the upload done through uploadStatus, the field findPendingUploads is queried by
      // during backup.
      val synced = att.copy(uploadStatus = "uploaded", updatedAt = Instant.now())
      val idx = SharedStore.attachments.indexOfFirst { it.id == att.id }
      if (idx >= 0) SharedStore.attachments[idx] = synced else SharedStore.attachments.add(synced)
      SharedStore.saveAttachments()
      // Room is updated with a full upsert here rather than a sync-state update; DAO errors are
      // ignored.
      try { db.attachmentDao().upsert(synced) } catch (_: Exception) {}
    }
    return@withContext ok
  }

  // ── Delete ──

  suspend fun deleteEntry(id: String): Boolean = withContext(Dispatchers.IO) { deleteEntryRemote(id) }
  /**
   * Runs the remote delete on the IO dispatcher with no retry, token refresh or local cache change
   * in this method.
   */
  suspend fun deleteTransaction(id: String): Boolean = withContext(Dispatchers.IO) { deleteTransactionRemote(id) }
  suspend fun deleteAttachment(id: String): Boolean = withContext(Dispatchers.IO) { deleteAttachmentRemote(id) }

  // ── Incremental Backup ──

  data class IncrementalResult(
    val entriesPushed: Int = 0,
    val transactionsPushed: Int = 0,
    val photosPushed: Int = 0,
    val skippedAlreadyBackedUp: Int = 0,
    val errors: Int = 0
  ) {
    /**
     * Counts successful pushes only; skipped and failed items are reported separately.
     */
    val totalPushed: Int get() = entriesPushed + transactionsPushed + photosPushed
  }

  /**
   * 增量备份：只推送本地尚未备份（待同步）的内容。
   */
  suspend fun backupIncremental(userId: String): IncrementalResult = withContext(Dispatchers.IO) {
    // Refreshed once up front; each push below refreshes again before its own request.
    AuthManager.ensureFreshToken()
    AppLog.i("Sync", "[增量备份] ===== 开始检查未备份内容 =====")
    // Counters accumulate across all three sections; an exception keeps whatever was counted
    // before it.
    var entriesPushed = 0; var transactionsPushed = 0; var photosPushed = 0; var skipped = 0; var errors = 0

    try {
      // ── 1. 日记 pendingSync ──
      val pendingEntries = db.dailyEntryDao().findPendingByUser(userId)
      // Skipped items are not pushed; the count is the difference between all and pending rows,
      // e.g. 10 entries with 3 pending gives 7.
      val allEntries = db.dailyEntryDao().getAll(userId)
      val alreadySynced = allEntries.size - pendingEntries.size
      // coerceAtLeast(0) keeps the count from going negative if the two queries disagree, for
      // example when rows change between them.
      skipped += alreadySynced.coerceAtLeast(0)
      AppLog.i("Sync", "[增量备份] 日记: 待备份 ${pendingEntries.size} 条，已备份 $alreadySynced 条跳过")
      for (entry in pendingEntries) {
        val ok = pushDailyEntry(entry)
        // Each pending entry is pushed on its own; one failure counts an error and the loop
        // continues with the next item.
        if (ok) entriesPushed++ else { errors++ }
      }

      // ── 2. 交易 pendingSync ──
      val pendingTxs = db.transactionDao().findPendingByUser(userId)
      // The transaction section repeats the entry logic with its own pending and total queries.
      val allTxs = db.transactionDao().getAll(userId)
      val txAlreadySynced = allTxs.size - pendingTxs.size
      skipped += txAlreadySynced.coerceAtLeast(0)
      AppLog.i("Sync", "[增量备份] 交易: 待备份 ${pendingTxs.size} 条，已备份 $txAlreadySynced 条跳过")
      for (tx in pendingTxs) {
        val ok = pushTransaction(tx)
        if (ok) transactionsPushed++ else { errors++ }
      }

      // ── 3. 照片 pending ──
      val pendingAtts = db.attachmentDao().findPendingUploads()
      // Unlike entries and transactions, both attachment queries take no userId, so they cover
      // every attachment in the database.
      val allAtts = db.attachmentDao().getAll()
      val attAlreadySynced = allAtts.size - pendingAtts.size
      skipped += attAlreadySynced.coerceAtLeast(0)
      AppLog.i("Sync", "[增量备份] 照片: 待备份 ${pendingAtts.size} 张，已备份 $attAlreadySynced 张跳过")
      // Attachments with a local file are sent with their bytes; those without a localUri are sent
      // as metadata only.
      for (att in pendingAtts) {
        val localUri = att.localUri
        if (!localUri.isNullOrEmpty()) {
          // Null covers unreadable files, empty files and encoding errors; such attachments are
          // counted as errors and not pushed.
          val base64 = encodePhotoToBase64(localUri)
          if (base64 != null) {
            val ok = pushAttachmentWithPhoto(att, base64)
            if (ok) photosPushed++ else { errors++ }
          } else {
            AppLog.w("Sync", "[增量备份] 照片Base64编码失败: ${att.id}")
            errors++
          }
        } else {
          // The metadata-only path relies on this method to mark the row uploaded in Room, because
          // pushAttachment does not.
          val ok = pushAttachment(att)
          if (ok) {
            try { db.attachmentDao().upsert(att.copy(uploadStatus = "uploaded", updatedAt = Instant.now())) } catch (_: Exception) {}
            photosPushed++
          } else { errors++ }
        }
      }

      // ── 记录同步时间 ──
      saveSyncTime()

      // Reached only when no exception escaped the three sections.
      AppLog.i("Sync", "[增量备份] ✅ 完成: 新增备份 日记$entriesPushed / 交易$transactionsPushed / 照片$photosPushed，跳过已备份 ${skipped} 条，失败 $errors 条")
    } catch (ex: Exception) {
      AppLog.e("Sync", "[增量备份] 异常: ${ex.message}", ex)
      // An exception thrown part way adds a single error and skips saveSyncTime, leaving the
      // earlier timestamp.
      errors++
    }
    // Built after the try, so a partial result is still returned on failure.
    IncrementalResult(entriesPushed, transactionsPushed, photosPushed, skipped, errors)
  }

  // ── Sync All ──

  data class SyncAllResult(
    val entriesPushed: Int = 0,
    val transactionsPushed: Int = 0,
    val attachmentsPushed: Int = 0,
    val skippedAlreadyBackedUp: Int = 0,
    val errors: List<String> = emptyList()
  ) {
    /**
     * Same sum as IncrementalResult.totalPushed, with photos named attachments.
     */
    val totalPushed: Int get() = entriesPushed + transactionsPushed + attachmentsPushed
  }

  /**
   * 兼容入口：以增量备份执行，结果转换为 SyncAllResult。
   */
  suspend fun syncAllToCloud(userId: String): SyncAllResult = withContext(Dispatchers.IO) {
    AppLog.i("Sync", "[syncAllToCloud] 以增量模式执行（只推未备份内容）")
    // Delegates entirely to the incremental path; nothing already marked synced is pushed again.
    val r = backupIncremental(userId)
    // Persisting the whole cache is best effort; a failure here does not change the returned
    // counts.
    try { SharedStore.saveAll() } catch (_: Exception) {}
    // The error count becomes one summary string, e.g. 2 failures give listOf("failed:2"); zero
    // gives an empty list.
    SyncAllResult(
      entriesPushed = r.entriesPushed,
      transactionsPushed = r.transactionsPushed,
      attachmentsPushed = r.photosPushed,
      skippedAlreadyBackedUp = r.skippedAlreadyBackedUp,
      errors = if (r.errors > 0) listOf("failed:${r.errors}") else emptyList()
    )
  }

  /**
   * 拉取并缓存入口：从云端拉取数据，并记录照片目录与缓存统计。
   */
  suspend fun pullAndCache(userId: String) {
    AppLog.i("Sync", "[pullAndCache] 从云端拉取并更新缓存...")
    try {
      // pullAll already catches network and parse errors, so this catch mainly sees a token
      // refresh failure or errors from the directory and stats calls below.
      val result = pullAll(userId)
      val photosDir = SharedStore.getPhotosDir()
      // listFiles() returns null when the directory is missing or unreadable, which is logged as
      // zero files.
      val fileCount = photosDir.listFiles()?.size ?: 0
      AppLog.i("Sync", "[pullAndCache] ✅ 完成: entries=${result.entries.size} txs=${result.transactions.size} atts=${result.attachments.size}")
      AppLog.i("Sync", "[pullAndCache] 照片目录: ${photosDir.absolutePath} (${fileCount} 文件)")
      AppLog.i("Sync", "[pullAndCache] 缓存统计: ${SharedStore.getCacheStats()}")
    } catch (e: Exception) {
      AppLog.e("Sync", "[pullAndCache] 失败: ${e.message}", e)
    }
  }

  /**
   * Encode a local photo file as Base64, compressing it if larger than 900KB.
   * Returns null if the file cannot be read or encoding fails.
   */
  fun encodePhotoToBase64(localUri: String): String? {
    return try {
      val uri = Uri.parse(localUri)
      // content:// via ContentProvider, otherwise a file path
      val bytes = if (localUri.startsWith("content://")) {
        // A null stream from the resolver returns null from the whole method, not just from this
        // branch.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
      } else {
        val file = File(uri.path ?: return null)
        // Missing or unreadable files return null before any read is attempted.
        if (!file.exists() || !file.canRead()) return null
        file.readBytes()
      }
      // Empty files are rejected so nothing with no image data is uploaded.
      if (bytes.isEmpty()) return null

      // Compress if > 900KB
      val maxBytes = 900 * 1024
      // Threshold is 900 × 1024 = 921,600 bytes; larger files are recompressed, and if compression
      // fails the original bytes are sent uncompressed.
      val finalBytes = if (bytes.size <= maxBytes) bytes else compressForUpload(bytes) ?: bytes
      AppLog.i("Sync", "[Base64] 编码成功: 原始${bytes.size / 1024}KB → 上传${finalBytes.size / 1024}KB")
      // NO_WRAP keeps the Base64 on one line, so the value can be embedded as a single JSON
      // string.
      return Base64.encodeToString(finalBytes, Base64.NO_WRAP)
    } catch (e: Exception) {
      AppLog.w("Sync", "[Base64] 编码失败: ${e.message}")
      // Any exception, including security errors from the content resolver, ends as a logged null.
      null
    }
  }

  /** Compress photo for upload: downsample to at most 1600px, JPEG starting at quality 85. */
  private fun compressForUpload(original: ByteArray): ByteArray? {
    return try {
      // The first decode only reads the image size; no pixels are allocated.
      val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeByteArray(original, 0, original.size, options)
      // Non-positive bounds mean the bytes are not a decodable image, so the caller falls back to
      // the original bytes.
      if (options.outWidth <= 0 || options.outHeight <= 0) return null
      val maxDim = 1600
      var sampleSize = 1
      // Doubles the sample size until both sides fit in 1600px, e.g. 4000×3000 goes 1 → 2 (2000
      // still too wide) → 4 (1000×750).
      while (options.outWidth / sampleSize > maxDim || options.outHeight / sampleSize > maxDim) {
        sampleSize *= 2
      }
      val scaleOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
      // The second decode uses the power-of-two sample size, so the bitmap is at most about 1600px
      // on each side.
      val bitmap = BitmapFactory.decodeByteArray(original, 0, original.size, scaleOptions) ?: return null
      // Try quality 85→70→55→40→25, aim for <=900KB
      var quality = 85
      // Placeholder only; the do-while always replaces it with at least one JPEG encoding.
      var result = original
      // Tries qualities 85, 70, 55, 40 and 25 at most; after 25 the next value is 10, which ends
      // the loop even if the output is still above 900KB.
      do {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        result = baos.toByteArray()
        quality -= 15
      } while (result.size > 900 * 1024 && quality >= 25)
      // Freed explicitly because the bitmap is not needed after the last encoding and can be
      // large.
      bitmap.recycle()
      result
    } catch (_: Exception) { null }
  }

  /**
   * Restore a photo locally from Base64 data.
   * Writes decoded bytes to app's files/photos/ directory.
   * Returns the local file URI, or null if decoding fails.
   */
  fun restorePhotoFromBase64(base64Data: String, ownerType: String, ownerId: String): String? {
    return try {
      // DEFAULT accepts line breaks, so both wrapped and NO_WRAP payloads decode; invalid Base64
      // throws and returns null.
      val bytes = Base64.decode(base64Data, Base64.DEFAULT)
      if (bytes.isEmpty()) return null
      // Photos go under the app's private files directory, created on first use.
      val photoDir = File(context.filesDir, "photos").apply { if (!exists()) mkdirs() }
      val ext = when {
        // The extension is picked from the first bytes; a one-byte payload starting with 0x89
        // throws on bytes[1] and ends as null through the catch.
        bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() -> "png"
        bytes[0] == 0x47.toByte() -> "gif"
        else -> "jpg"  // JPEG starts with FF D8
      }
      // A random name each time means every restore writes a new file, even when the same
      // attachment is pulled again.
      val fileName = "photo_${UUID.randomUUID()}.$ext"
      val outFile = File(photoDir, fileName)
      outFile.writeBytes(bytes)
      Uri.fromFile(outFile).toString()
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Upload a local photo.
   */
  suspend fun uploadPhoto(localUri: String, userId: String = ""): String? = withContext(Dispatchers.IO) {
    // Runs uploadPhotoCore on the IO dispatcher; userId defaults to an empty string when not
    // given.
    uploadPhotoCore(localUri, userId)
  }

  // ── Helpers ──

  private suspend fun retry(maxAttempts: Int, block: suspend () -> Unit): Boolean {
    // repeat is inline, so return@retry leaves retry with true on the first successful attempt.
    repeat(maxAttempts) { attempt ->
      try { block(); return@retry true }
      catch (e: HttpException) {
        val body = try { e.response()?.errorBody()?.string()?.take(500) } catch (_: Exception) { null }
        AppLog.w("Sync", "Attempt ${attempt + 1}/$maxAttempts HTTP ${e.code()}: ${body ?: e.message()}")
        // Waits 2s after the first failure and 4s after the second; no wait follows the last
        // attempt, so three failures take about 6s of delay.
        if (attempt < maxAttempts - 1) delay(2000L * (attempt + 1))
      }
      catch (e: Exception) {
        AppLog.w("Sync", "Attempt ${attempt + 1}/$maxAttempts failed: ${e.message}")
        if (attempt < maxAttempts - 1) delay(2000L * (attempt + 1))
      }
    }
    // Reached only when every attempt threw.
    return false
  }

  /** Convert entity to Supabase-format JSON. */
  internal fun entryToJson(e: DailyEntryEntity) = kotlinx.serialization.json.buildJsonObject {
    put("id", JsonPrimitive(e.id))
    put("user_id", JsonPrimitive(e.userId))
    // LocalDate.toString gives ISO form such as 2024-01-31, which parseEntry reads back with
    // LocalDate.parse.
    put("entry_date", JsonPrimitive(e.entryDate.toString()))
    put("diary_text", JsonPrimitive(e.diaryText))
    e.mood?.let { put("mood", JsonPrimitive(it)) }
    e.city?.let { put("city", JsonPrimitive(it)) }
    e.place?.let { put("place", JsonPrimitive(it)) }
    put("is_trip", JsonPrimitive(e.isTrip))
    e.project?.let { put("project", JsonPrimitive(it)) }
    e.people?.let { put("people", JsonPrimitive(it)) }
    put("tags", JsonPrimitive(e.tags))
    // Instant.toString gives ISO-8601 UTC text, the format parseInstant expects on the way back.
    put("created_at", JsonPrimitive(e.createdAt.toString()))
    put("updated_at", JsonPrimitive(e.updatedAt.toString()))
    // deleted_at is sent only when set, so a row without it is not marked deleted by this payload.
    e.deletedAt?.let { put("deleted_at", JsonPrimitive(it.toString())) }
  }

  internal fun transactionToJson(t: TransactionEntity) = kotlinx.serialization.json.buildJsonObject {
    put("id", JsonPrimitive(t.id))
    put("user_id", JsonPrimitive(t.userId))
    put("daily_entry_id", JsonPrimitive(t.dailyEntryId))
    put("entry_date", JsonPrimitive(t.entryDate.toString()))
    put("occurred_at", JsonPrimitive(t.occurredAt.toString()))
    // Sent as a JSON number; parseTransaction reads it back through toLongOrNull.
    put("amount_minor", JsonPrimitive(t.amountMinor))
    put("currency", JsonPrimitive(t.currency))
    put("direction", JsonPrimitive(t.direction))
    put("category_id", JsonPrimitive(t.categoryId))
    t.subcategory?.let { put("subcategory", JsonPrimitive(it)) }
    t.paymentMethod?.let { put("payment_method", JsonPrimitive(it)) }
    put("reimbursement_status", JsonPrimitive(t.reimbursementStatus))
    t.city?.let { put("city", JsonPrimitive(it)) }
    t.place?.let { put("place", JsonPrimitive(it)) }
    t.project?.let { put("project", JsonPrimitive(it)) }
    t.people?.let { put("people", JsonPrimitive(it)) }
    put("tags", JsonPrimitive(t.tags))
    t.mood?.let { put("mood", JsonPrimitive(it)) }
    put("note", JsonPrimitive(t.note))
    put("is_trip", JsonPrimitive(t.isTrip))
    put("created_at", JsonPrimitive(t.createdAt.toString()))
    put("updated_at", JsonPrimitive(t.updatedAt.toString()))
    t.deletedAt?.let { put("deleted_at", JsonPrimitive(it.toString())) }
  }

  /**
   * base64Data is null for metadata-only pushes, in which case no photo field is written.
   */
  internal fun attachmentToJson(a: AttachmentEntity, base64Data: String? = null) = kotlinx.serialization.json.buildJsonObject {
    put("id", JsonPrimitive(a.id))
    put("user_id", JsonPrimitive(a.userId))
    put("owner_type", JsonPrimitive(a.ownerType))
    put("owner_id", JsonPrimitive(a.ownerId))
    a.storagePath?.let { put("storage_path", JsonPrimitive(it)) }
    a.thumbnailStoragePath?.let { put("thumbnail_storage_path", JsonPrimitive(it)) }
    a.localUri?.let { put("local_uri", JsonPrimitive(it)) }
    a.mimeType?.let { put("mime_type", JsonPrimitive(it)) }
    a.width?.let { put("width", JsonPrimitive(it)) }
    a.height?.let { put("height", JsonPrimitive(it)) }
    put("upload_status", JsonPrimitive(a.uploadStatus))
    put("created_at", JsonPrimitive(a.createdAt.toString()))
    put("updated_at", JsonPrimitive(a.updatedAt.toString()))
    a.deletedAt?.let { put("deleted_at", JsonPrimitive(it.toString())) }
    // Base64 photo data
    base64Data?.let { put("base64_data", JsonPrimitive(it)) }
  }

  // ── JSON → Entity parsers ──

  private fun parseEntry(obj: JsonObject): DailyEntryEntity? {
    // Any exception inside the constructor call, such as a bad date, turns into null, and the pull
    // drops the row.
    return try {
      DailyEntryEntity(
        id = obj["id"]?.jsonPrimitive?.content ?: return null,
        userId = obj["user_id"]?.jsonPrimitive?.content ?: "",
        entryDate = obj["entry_date"]?.jsonPrimitive?.content?.let { LocalDate.parse(it) } ?: return null,
        diaryText = obj["diary_text"]?.jsonPrimitive?.content ?: "",
        mood = obj["mood"]?.jsonPrimitive?.contentOrNull,
        city = obj["city"]?.jsonPrimitive?.contentOrNull,
        place = obj["place"]?.jsonPrimitive?.contentOrNull,
        isTrip = obj["is_trip"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
        project = obj["project"]?.jsonPrimitive?.contentOrNull,
        people = obj["people"]?.jsonPrimitive?.contentOrNull,
        tags = obj["tags"]?.jsonPrimitive?.content ?: "",
        createdAt = parseInstant(obj["created_at"]),
        updatedAt = parseInstant(obj["updated_at"]),
        deletedAt = obj["deleted_at"]?.jsonPrimitive?.contentOrNull?.let { parseInstantOrNull(obj["deleted_at"]) },
        syncState = "synced"
      )
    } catch (_: Exception) { null }
  }

  /**
   * An id, daily_entry_id and a parseable entry_date are required; other fields fall back to
   * defaults such as amount 0, "CNY" and "expense".
   */
  private fun parseTransaction(obj: JsonObject): TransactionEntity? {
    return try {
      TransactionEntity(
        id = obj["id"]?.jsonPrimitive?.content ?: return null,
        userId = obj["user_id"]?.jsonPrimitive?.content ?: "",
        dailyEntryId = obj["daily_entry_id"]?.jsonPrimitive?.content ?: return null,
        entryDate = obj["entry_date"]?.jsonPrimitive?.content?.let { LocalDate.parse(it) } ?: return null,
        occurredAt = parseInstant(obj["occurred_at"]),
        amountMinor = obj["amount_minor"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
        currency = obj["currency"]?.jsonPrimitive?.content ?: "CNY",
        direction = obj["direction"]?.jsonPrimitive?.content ?: "expense",
        categoryId = obj["category_id"]?.jsonPrimitive?.content ?: "",
        subcategory = obj["subcategory"]?.jsonPrimitive?.contentOrNull,
        paymentMethod = obj["payment_method"]?.jsonPrimitive?.contentOrNull,
        reimbursementStatus = obj["reimbursement_status"]?.jsonPrimitive?.content ?: "none",
        city = obj["city"]?.jsonPrimitive?.contentOrNull,
        place = obj["place"]?.jsonPrimitive?.contentOrNull,
        project = obj["project"]?.jsonPrimitive?.contentOrNull,
        people = obj["people"]?.jsonPrimitive?.contentOrNull,
        tags = obj["tags"]?.jsonPrimitive?.content ?: "",
        mood = obj["mood"]?.jsonPrimitive?.contentOrNull,
        note = obj["note"]?.jsonPrimitive?.content ?: "",
        isTrip = obj["is_trip"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
        createdAt = parseInstant(obj["created_at"]),
        updatedAt = parseInstant(obj["updated_at"]),
        deletedAt = obj["deleted_at"]?.jsonPrimitive?.contentOrNull?.let { parseInstantOrNull(obj["deleted_at"]) },
        syncState = "synced"
      )
    } catch (_: Exception) { null }
  }

  /**
   * The result's storagePath carries the Base64 payload or null, and pullAllRemote decides from it
   * whether to restore a local file.
   */
  private fun parseAttachment(obj: JsonObject): AttachmentEntity? {
    return try {
      AttachmentEntity(
        id = obj["id"]?.jsonPrimitive?.content ?: return null,
        userId = obj["user_id"]?.jsonPrimitive?.content ?: "",
        ownerType = obj["owner_type"]?.jsonPrimitive?.content ?: "daily_entry",
        ownerId = obj["owner_id"]?.jsonPrimitive?.content ?: "",
        // storage_path is not read; the Base64 payload is kept here instead
        storagePath = obj["base64_data"]?.jsonPrimitive?.contentOrNull,
        thumbnailStoragePath = obj["thumbnail_storage_path"]?.jsonPrimitive?.contentOrNull,
        localUri = obj["local_uri"]?.jsonPrimitive?.contentOrNull,
        mimeType = obj["mime_type"]?.jsonPrimitive?.contentOrNull,
        width = obj["width"]?.jsonPrimitive?.content?.toIntOrNull(),
        height = obj["height"]?.jsonPrimitive?.content?.toIntOrNull(),
        uploadStatus = obj["upload_status"]?.jsonPrimitive?.content ?: "pending",
        createdAt = parseInstant(obj["created_at"]),
        updatedAt = parseInstant(obj["updated_at"]),
        deletedAt = obj["deleted_at"]?.jsonPrimitive?.contentOrNull?.let { parseInstantOrNull(obj["deleted_at"]) }
      )
    } catch (_: Exception) { null }
  }

  private fun parseInstant(jsonElement: kotlinx.serialization.json.JsonElement?): Instant {
    // A JSON null is a JsonPrimitive whose content is the text "null", which fails to parse and
    // falls back like a missing value.
    val str = (jsonElement as? JsonPrimitive)?.content ?: ""
    // Missing or malformed timestamps become the current time rather than failing the row.
    return try { Instant.parse(str) } catch (_: Exception) { Instant.now() }
  }

  private fun parseInstantOrNull(jsonElement: kotlinx.serialization.json.JsonElement?): Instant? {
    // Returns null for a missing or unparseable value, so a malformed deleted_at leaves the row
    // not deleted.
    return try { (jsonElement as? JsonPrimitive)?.content?.let { Instant.parse(it) } } catch (_: Exception) { null }
  }
}

/*
 * Keeps in-memory lists of daily entries, transactions and attachment metadata, and mirrors each
 * list to its own pretty-printed JSON file under the app's files directory, so the data outlives
 * the database. init must run first: it stores the context, deletes JSON files left by an older
 * cache version and reloads the three lists. Before init, every path resolves under /dev/null. The
 * merge, add and remove methods change one list and rewrite only that list's file, while
 * syncFromDb replaces all three lists from the database. A stored sync timestamp drives a
 * five-minute freshness check, and restoreToDbIfEmpty writes the cached lists back into an empty
 * database.
 */
package com.pribenex.sync

import android.content.Context
import android.net.Uri
import com.pribenex.data.local.PribeNexDatabase
import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.util.AppLog
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer

/**
 * 独立 JSON 缓存。
 *
 * 存储目录: filesDir/cache_md/
 * 文件:
 *   entries.json       — 每日结余记录
 *   transactions.json  — 收支明细
 *   attachments.json   — 附件元数据
 */
object SharedStore {

    /**
     * Set only by init. While it is null, cacheDir and getPhotosDir fall back to /dev/null.
     */
    private var appContext: Context? = null
    /**
     * init compares this with the number in cache_version.txt. A missing, unreadable or
     * non-numeric file counts as 0, so the first run at version 1 deletes the three JSON files.
     */
    private const val CACHE_VERSION = 1  // 递增以清除旧版本缓存

    /**
     * Runs on every file access, so the directory is created again if something removed it.
     */
    private fun cacheDir(): File {
        val ctx = appContext ?: return File("/dev/null")
        val dir = File(ctx.filesDir, "cache_md")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun file(name: String) = File(cacheDir(), name)

    // ---- 日志工具 ----
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())

    private fun log(tag: String, msg: String) {
        AppLog.i("Cache", "[$tag] $msg")
    }

    private fun logErr(tag: String, msg: String, e: Exception? = null) {
        AppLog.e("Cache", "[$tag] $msg", e)
    }

    /**
     * Used only in log text. The size is shown in KB to one decimal, for example 2560 bytes gives
     * 2.5KB, followed by the last-modified time.
     */
    private fun fileDetail(name: String): String {
        val f = file(name)
        return if (f.exists()) "大小=${"%.1f".format(f.length()/1024.0)}KB 时间=${dateFormat.format(Date(f.lastModified()))}" else "不存在"
    }

    // ---- 内存列表 ----
    val entries: MutableList<DailyEntryEntity> = mutableListOf()
    val transactions: MutableList<TransactionEntity> = mutableListOf()
    val attachments: MutableList<AttachmentEntity> = mutableListOf()

    // ---- 缓存统计 ----
    data class CacheStats(
        val entriesCount: Int,
        val transactionsCount: Int,
        val attachmentsCount: Int,
        val photosCount: Int,
        val totalSizeKB: Double
    ) {
        // Attachments are not counted, so a cache holding only attachments reports no data.
        // hasCacheData and isCacheFresh use the same rule.
        val hasData: Boolean get() = entriesCount > 0 || transactionsCount > 0
        override fun toString() =
            "e=$entriesCount t=$transactionsCount a=$attachmentsCount photos=$photosCount ${"%.0f".format(totalSizeKB)}KB"
    }

    /**
     * The size covers only the three JSON files, not sync_time.txt or cache_version.txt. The
     * counts come from memory, so before a save they can differ from what is on disk.
     */
    fun getCacheStats(): CacheStats {
        var totalSize = 0L
        listOf("entries.json", "transactions.json", "attachments.json").forEach { name ->
            file(name).let { if (it.exists()) totalSize += it.length() }
        }
        val validPhotos = attachments.count { isPhotoFileValid(it.localUri) }
        return CacheStats(entries.size, transactions.size, attachments.size, validPhotos, totalSize / 1024.0)
    }

    // ---- 同步时间 ----
    fun getLastSyncTime(): Long {
        // A missing file, unreadable text or a non-numeric value all yield 0, which means never
        // synced.
        val ts = try { file("sync_time.txt").readText().trim().toLongOrNull() ?: 0L } catch (_: Exception) { 0L }
        log("SyncTime", if (ts > 0) "上次同步: ${dateFormat.format(Date(ts))}" else "未同步过")
        return ts
    }

    /**
     * A write failure is swallowed, and the success log line is still written.
     */
    fun saveSyncTime() {
        val ts = System.currentTimeMillis()
        try { file("sync_time.txt").writeText(ts.toString()) } catch (_: Exception) {}
        log("SyncTime", "记录同步时间: ${dateFormat.format(Date(ts))}")
    }

    /**
     * The default is 300000 ms. With no sync time recorded, age equals the current epoch
     * milliseconds, which is far past the limit, so the cache is stale. A sync 120000 ms ago
     * counts as fresh.
     */
    fun isCacheFresh(maxAgeMs: Long = 5 * 60 * 1000): Boolean {
        if (entries.isEmpty() && transactions.isEmpty()) {
            log("Fresh", "缓存空→不新鲜")
            return false
        }
        val age = System.currentTimeMillis() - getLastSyncTime()
        val fresh = age < maxAgeMs
        log("Fresh", if (fresh) "新鲜(跳过云端)" else "过期(需同步)")
        return fresh
    }

    // ---- 初始化 ----
    fun init(context: Context) {
        // Storing the application context keeps this singleton from holding a shorter-lived
        // context.
        appContext = context.applicationContext
        log("Init", "===== 缓存初始化 (目录=${cacheDir().absolutePath}) =====")

        // 版本检查：版本号变了就清除旧缓存
        val verFile = file("cache_version.txt")
        val oldVer = try { verFile.readText().trim().toIntOrNull() ?: 0 } catch (_: Exception) { 0 }
        // Only an older stored version triggers cleanup; a higher stored number leaves the files
        // alone. sync_time.txt is kept either way.
        if (oldVer < CACHE_VERSION) {
            log("Init", "版本 $oldVer→$CACHE_VERSION，清除旧缓存")
            try { file("entries.json").delete() } catch (_: Exception) {}
            try { file("transactions.json").delete() } catch (_: Exception) {}
            try { file("attachments.json").delete() } catch (_: Exception) {}
            try { verFile.writeText(CACHE_VERSION.toString()) } catch (_: Exception) {}
        }

        // Clearing first means a second call to init replaces the lists instead of appending to
        // them.
        entries.clear()
        entries.addAll(loadJsonList<DailyEntryEntity>("entries.json"))
        log("Init", "entries: ${entries.size} 条 (${fileDetail("entries.json")})")

        transactions.clear()
        transactions.addAll(loadJsonList<TransactionEntity>("transactions.json"))
        log("Init", "transactions: ${transactions.size} 条 (${fileDetail("transactions.json")})")

        attachments.clear()
        attachments.addAll(loadJsonList<AttachmentEntity>("attachments.json"))
        // These counts feed the log line only.
        var validPhotos = 0; var missing = 0
        attachments.forEach { att ->
            if (isPhotoFileValid(att.localUri)) validPhotos++ else missing++
        }
        log("Init", "attachments: ${attachments.size} 条 照片有效=$validPhotos 丢失=$missing (${fileDetail("attachments.json")})")
        log("Init", "===== 完成: ${getCacheStats()} =====")
    }

    // ---- JSON 读写 ----
    private inline fun <reified T> loadJsonList(filename: String): List<T> {
        // A missing, blank or unparseable file all return an empty list; callers cannot tell them
        // apart, and only the log records a parse error. One bad record discards the whole file.
        val f = file(filename)
        if (!f.exists()) {
            log("Load", "$filename: 不存在")
            return emptyList()
        }
        return try {
            val content = f.readText()
            if (content.isBlank()) {
                log("Load", "$filename: 空文件")
                return emptyList()
            }
            // The serializer is looked up through json's module, so the contextual Instant and
            // LocalDate serializers registered there are available.
            val serializer = json.serializersModule.serializer<T>()
            val result = json.decodeFromString(ListSerializer(serializer), content)
            log("Load", "$filename: ${result.size} 条 (${content.length} 字符)")
            result
        } catch (e: Exception) {
            logErr("Load", "$filename 解析失败: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Rewrites the whole file. A failure is logged, and the in-memory list stays as it was.
     */
    private inline fun <reified T> saveJsonList(filename: String, data: List<T>) {
        try {
            val serializer = json.serializersModule.serializer<T>()
            val content = json.encodeToString(ListSerializer(serializer), data)
            file(filename).writeText(content)
            log("Save", "$filename: ${data.size} 条 (${content.length}字符) | ${fileDetail(filename)}")
        } catch (e: Exception) {
            logErr("Save", "$filename 失败: ${e.message}", e)
        }
    }

    /**
     * toList encodes a snapshot rather than the live list.
     */
    fun saveEntries() = saveJsonList("entries.json", entries.toList())
    fun saveTransactions() = saveJsonList("transactions.json", transactions.toList())
    fun saveAttachments() = saveJsonList("attachments.json", attachments.toList())

    fun saveAll() {
        saveEntries(); saveTransactions(); saveAttachments()
    }

    // ---- 缓存恢复到 DB ----
    fun hasCacheData(): Boolean = entries.isNotEmpty() || transactions.isNotEmpty()

    /**
     * Only the daily-entry table decides emptiness. If it has rows, the cache is refreshed from
     * the database and 0 is returned. Otherwise every cached row is upserted one at a time, failed
     * rows are skipped, and the count of successes across all three lists is returned. For
     * example, 3 entries, 5 transactions and 2 attachments with one failure gives 9.
     */
    suspend fun restoreToDbIfEmpty(db: PribeNexDatabase, userId: String): Int {
        val dbEntries = db.dailyEntryDao().getAll(userId)
        if (dbEntries.isNotEmpty()) {
            log("Restore", "DB 已有 ${dbEntries.size} 条 → 跳过恢复，从 DB 同步缓存")
            syncFromDb(db, userId)
            return 0
        }
        log("Restore", "DB 为空，从缓存恢复...")
        var restored = 0
        entries.forEach { e -> try { db.dailyEntryDao().upsert(e); restored++ } catch (_: Exception) {} }
        transactions.forEach { t -> try { db.transactionDao().upsert(t); restored++ } catch (_: Exception) {} }
        attachments.forEach { a -> try { db.attachmentDao().upsert(a); restored++ } catch (_: Exception) {} }
        log("Restore", "完成: $restored 条记录")
        return restored
    }

    /**
     * Attachments are read without userId, so the cache takes every attachment in the database.
     * All three files are then rewritten.
     */
    suspend fun syncFromDb(db: PribeNexDatabase, userId: String) {
        entries.clear(); entries.addAll(db.dailyEntryDao().getAll(userId))
        transactions.clear(); transactions.addAll(db.transactionDao().getAll(userId))
        attachments.clear(); attachments.addAll(db.attachmentDao().getAll())
        saveAll()
        log("SyncDB", "DB→缓存: ${getCacheStats()}")
    }

    // ---- 增量合并 ----
    fun mergeEntries(cloud: List<DailyEntryEntity>) {
        // Upserts by id. An existing id is replaced in place and keeps its position; a new id is
        // appended. A repeated id within cloud counts as one add and then one update. Any
        // non-empty input leads to a save.
        var added = 0; var updated = 0
        cloud.forEach { e ->
            val idx = entries.indexOfFirst { it.id == e.id }
            if (idx >= 0) { entries[idx] = e; updated++ } else { entries.add(e); added++ }
        }
        if (added + updated > 0) saveEntries()
        log("Merge", "entries: +$added ~$updated =${entries.size}")
    }

    /**
     * Same id-based upsert as mergeEntries, applied to transactions.
     */
    fun mergeTransactions(cloud: List<TransactionEntity>) {
        var added = 0; var updated = 0
        cloud.forEach { t ->
            val idx = transactions.indexOfFirst { it.id == t.id }
            if (idx >= 0) { transactions[idx] = t; updated++ } else { transactions.add(t); added++ }
        }
        if (added + updated > 0) saveTransactions()
        log("Merge", "txs: +$added ~$updated =${transactions.size}")
    }

    /**
     * Same id-based upsert as mergeEntries, applied to attachments.
     */
    fun mergeAttachments(cloud: List<AttachmentEntity>) {
        var added = 0; var updated = 0
        cloud.forEach { att ->
            val idx = attachments.indexOfFirst { it.id == att.id }
            if (idx >= 0) { attachments[idx] = att; updated++ } else { attachments.add(att); added++ }
        }
        if (added + updated > 0) saveAttachments()
        log("Merge", "atts: +$added ~$updated =${attachments.size}")
    }

    // ---- 删除 ----
    fun removeEntry(id: String): Boolean { val ok = entries.removeAll { it.id == id }; if (ok) saveEntries(); return ok }
    /**
     * Removes every row with the id. The file is saved only when something was removed.
     */
    fun removeTransaction(id: String): Boolean { val ok = transactions.removeAll { it.id == id }; if (ok) saveTransactions(); return ok }
    /**
     * Any transaction with the same id is dropped, and the new one goes to the end of the list.
     * The file is always saved.
     */
    fun addTransaction(tx: TransactionEntity) { transactions.removeAll { it.id == tx.id }; transactions.add(tx); saveTransactions() }
    fun removeAttachment(id: String): Boolean {
        val ok = attachments.removeAll { it.id == id }
        if (ok) saveAttachments()
        return ok
    }

    // ---- 照片文件 ----
    fun getPhotosDir(): File {
        // Falls back to /dev/null like cacheDir when there is no context.
        val ctx = appContext ?: return File("/dev/null")
        val filesDir = ctx.filesDir ?: return File("/dev/null")
        val dir = File(filesDir, "photos")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Only file: URIs pointing at an existing, non-empty file count. Other schemes, zero-length
     * files and parse errors all return false.
     */
    fun isPhotoFileValid(localUri: String?): Boolean {
        if (localUri.isNullOrBlank()) return false
        return try {
            val uri = Uri.parse(localUri)
            uri.scheme == "file" && File(uri.path ?: "").exists() && File(uri.path ?: "").length() > 0
        } catch (_: Exception) { false }
    }

    // ---- 查询 ----
    fun getTransactionsByDate(date: String) = transactions.filter { it.entryDate.toString() == date && it.deletedAt == null }
    /**
     * The string must match entryDate.toString() exactly. Rows with deletedAt set are left out.
     */
    fun getEntriesByDate(date: String) = entries.filter { it.entryDate.toString() == date && it.deletedAt == null }

    // ---- 清除 ----
    fun clearAll() {
        // Deletes the lists, the JSON files and the sync time. cache_version.txt and the photos
        // directory are left, so the next init does not run the version cleanup again.
        entries.clear(); transactions.clear(); attachments.clear()
        try { file("entries.json").delete() } catch (_: Exception) {}
        try { file("transactions.json").delete() } catch (_: Exception) {}
        try { file("attachments.json").delete() } catch (_: Exception) {}
        try { file("sync_time.txt").delete() } catch (_: Exception) {}
        log("Clear", "已清除")
    }

    // ---- 自定义 Instant/LocalDate 序列化器 ----
    private object InstantSerializer : KSerializer<Instant> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor(
                "Instant", PrimitiveKind.STRING
            )
        /**
         * Writes the Instant in its toString form, the ISO-8601 text that Instant.parse reads
         * back.
         */
        override fun serialize(encoder: Encoder, value: Instant) {
            encoder.encodeString(value.toString())
        }
        /**
         * Instant.parse throws on bad text, and loadJsonList then drops the whole file.
         */
        override fun deserialize(decoder: Decoder): Instant {
            return Instant.parse(decoder.decodeString())
        }
    }

    private object LocalDateSerializer : KSerializer<LocalDate> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor(
                "LocalDate", PrimitiveKind.STRING
            )
        /**
         * Writes the date as yyyy-MM-dd text.
         */
        override fun serialize(encoder: Encoder, value: LocalDate) {
            encoder.encodeString(value.toString())
        }
        /**
         * A malformed date throws, which empties the whole list being loaded.
         */
        override fun deserialize(decoder: Decoder): LocalDate {
            return LocalDate.parse(decoder.decodeString())
        }
    }

    /**
     * ignoreUnknownKeys lets files carrying extra fields still load. isLenient accepts loosely
     * formatted JSON such as unquoted strings. encodeDefaults writes fields even when they hold
     * default values. The module registers the two date serializers above.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        prettyPrint = true
        serializersModule = SerializersModule {
            contextual(Instant::class, InstantSerializer)
            contextual(LocalDate::class, LocalDateSerializer)
        }
    }
}

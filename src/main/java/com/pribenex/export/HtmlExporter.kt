/*
 * Turns one year of diary entries, transactions and photo attachments into a single self-contained
 * HTML page. export drops soft-deleted rows and other years, indexes what remains by date and
 * owner id, writes the header stats, then calls renderDay for each date, newest first. renderDay
 * uses renderTx and renderPhoto to build its parts. Each photo goes through readSourceBytes and
 * encodeScaled into a thumbnail and a larger JPEG data URI, and both are cached per source string
 * in one map for the whole call. The page ends with lightbox markup that the inline
 * openImage/closeImage script in head() shows and hides.
 */
package com.pribenex.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.pribenex.core.time.chineseWeekday
import com.pribenex.data.local.entity.AttachmentEntity
import com.pribenex.data.local.entity.DailyEntryEntity
import com.pribenex.data.local.entity.TransactionEntity
import com.pribenex.util.AppLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

/**
 * 将某一年的「日记 + 收支 + 照片」导出为一个**单文件 HTML**：
 * - 无外部依赖、无 JS 框架；照片全部内嵌为 base64，单文件即可随身带走
 */
object HtmlExporter {

    /**
     * Returns the finished HTML text and writes nothing itself. The input lists may hold any year
     * and deleted rows, because all filtering happens here.
     */
    fun export(
        entries: List<DailyEntryEntity>,
        transactions: List<TransactionEntity>,
        attachments: List<AttachmentEntity>,
        year: Int,
        context: Context,
    ): String {
        // Only entries of the requested year whose deletedAt is null are kept; every later count
        // and grouping uses this filtered list.
        val yEntries = entries.filter { it.deletedAt == null && it.entryDate.year == year }
        // Zero-amount rows in the category "日记" are treated as diary placeholders and dropped, so
        // they appear in neither the header counts nor the day list.
        val yTx = transactions.filter {
            it.deletedAt == null && it.entryDate.year == year && !it.isDiaryPlaceholder()
        }
        // An attachment is kept only if it is not deleted and its ownerId matches a kept
        // transaction or entry id. The two groupings below then use ownerType to decide where it
        // is rendered.
        val livePhotos = attachments.filter { att ->
            att.deletedAt == null && (
                att.ownerId in yTx.map { it.id }.toSet() ||
                    att.ownerId in yEntries.map { it.id }.toSet()
                )
        }
        // Both maps are keyed by owner id, so renderTx and renderDay look up their photos with
        // tx.id and the diary id.
        val photosByTx = livePhotos.filter { it.ownerType == "transaction" }.groupBy { it.ownerId }
        val photosByDay = livePhotos.filter { it.ownerType == "daily_entry" }.groupBy { it.ownerId }

        // The dates of entries and transactions are merged, deduplicated by the set and ordered
        // newest first. For example, entries on 3 Mar and transactions on 3 Mar and 1 Mar give [3
        // Mar, 1 Mar].
        val days = (yEntries.map { it.entryDate } + yTx.map { it.entryDate })
            .toSortedSet(reverseOrder())
        // associateBy keeps the last entry for a repeated date, so at most one diary is rendered
        // per day.
        val diaryByDay = yEntries.associateBy { it.entryDate }
        val txByDay = yTx.groupBy { it.entryDate }

        // 图片转码缓存：同一来源只转码一次
        val photoCache = HashMap<String, Pair<String, String>>()

        // The initial capacity only reduces copying, and the builder grows as the embedded photos
        // are appended.
        val sb = StringBuilder(64 * 1024)
        sb.append(head())
        sb.append("<body>\n")

        // 顶栏统计
        val expenseTx = yTx.filter { it.direction == "expense" }
        // Amounts stay in minor units until money() formats them. Only expenses are totalled for
        // the header, which prints them with a leading "-".
        val totalExpense = expenseTx.sumOf { it.amountMinor }
        // Counts distinct dates flagged as a trip in either the year's entries or its
        // transactions.
        val tripDays = countTripDays(yEntries, yTx)
        // This counts kept attachments, not successful decodes, so it can be larger than the
        // number of images actually rendered.
        val photoCount = livePhotos.size
        sb.append(
            """
            <header class="page-header">
              <h1>Money Daily · ${year}年日记全集</h1>
              <div class="stats">
                <div class="stat"><span class="stat-num">${days.size}</span><span class="stat-label">天记录</span></div>
                <div class="stat"><span class="stat-num">${yTx.size}</span><span class="stat-label">笔收支</span></div>
                <div class="stat"><span class="stat-num expense">-${money(totalExpense)}</span><span class="stat-label">总支出</span></div>
                <div class="stat"><span class="stat-num trip">${tripDays}</span><span class="stat-label">累计出差天数</span></div>
                <div class="stat"><span class="stat-num">${photoCount}</span><span class="stat-label">张照片</span></div>
              </div>
            </header>
        """.trimIndent(),
        )

        // Dates that have only a diary get an empty transaction list through orEmpty, and the
        // shared photoCache carries decoded images from one day to the next.
        days.forEach { d ->
            sb.append(renderDay(d, diaryByDay[d], txByDay[d].orEmpty(), photosByTx, photosByDay, photoCache, context))
        }

        // The footer timestamp comes from LocalDateTime.now() in the device zone, so two exports
        // of the same data differ in this line.
        sb.append(
            """
            <footer class="page-footer">由 Money Daily 导出 · ${year}年 · 共 ${days.size} 天 · ${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))}</footer>
        """.trimIndent(),
        )
        // The lightbox is appended after all content so that the ids lightbox and lightbox-img,
        // which openImage looks up on click, exist in the page.
        sb.append(LIGHTBOX_HTML)

        sb.append("</body>\n</html>\n")
        return sb.toString()
    }

    /**
     * A transaction counts as a placeholder only when both conditions hold. A zero-amount row in
     * any other category stays in the export.
     */
    private fun TransactionEntity.isDiaryPlaceholder(): Boolean =
        amountMinor == 0L && categoryId == "日记"

    /**
     * Trip dates from both lists go into one set, so a date flagged by several rows counts once.
     * For example, two trip transactions on 5 May plus trip entries on 5 and 6 May give 2. There
     * is no year filter here, and export passes lists that are already filtered.
     */
    fun countTripDays(entries: List<DailyEntryEntity>, transactions: List<TransactionEntity>): Int =
        (
            transactions.filter { it.isTrip }.map { it.entryDate } +
                entries.filter { it.isTrip }.map { it.entryDate }
        ).toSet().size

    /**
     * Builds one section for a date: a header with the day number, year and month, a
     * chineseWeekday label and day totals. Then come the diary block, the transactions and the
     * diary's own photos, in that order.
     */
    private fun renderDay(
        date: LocalDate,
        diary: DailyEntryEntity?,
        txs: List<TransactionEntity>,
        photosByTx: Map<String, List<AttachmentEntity>>,
        photosByDay: Map<String, List<AttachmentEntity>>,
        photoCache: HashMap<String, Pair<String, String>>,
        context: Context,
    ): String {
        val sb = StringBuilder(4096)
        val weekday = date.chineseWeekday()
        // Totals cover only this day's transactions, and a total of zero leaves its span out.
        val income = txs.filter { it.direction == "income" }.sumOf { it.amountMinor }
        val expense = txs.filter { it.direction == "expense" }.sumOf { it.amountMinor }
        // The day is marked as a trip if any transaction or the diary is flagged.
        val isTrip = txs.any { it.isTrip } || diary?.isTrip == true

        // Meta order is trip, city, place, project, people, tags, and blank values are skipped.
        // Tags are split on commas and trimmed, so "work, food" becomes "#work #food".
        val metaPieces = mutableListOf<String>().apply {
            if (isTrip) add("✈️ 出差")
            diary?.city?.takeIf { it.isNotBlank() }?.let { add("📍 $it") }
            diary?.place?.takeIf { it.isNotBlank() }?.let { add(it) }
            diary?.project?.takeIf { it.isNotBlank() }?.let { add("项目: $it") }
            diary?.people?.takeIf { it.isNotBlank() }?.let { add("人物: $it") }
            diary?.tags?.takeIf { it.isNotBlank() }
                ?.let { add("#" + it.split(",").joinToString(" #") { t -> t.trim() }) }
        }

        sb.append(
            """
            <section class="day">
              <div class="day-head">
                <div class="day-date">
                  <span class="day-num">${date.dayOfMonth}</span>
                  <span class="day-sub">${date.year}年${date.monthValue}月 · $weekday</span>
                </div>
                <div class="day-totals">
                  ${if (expense > 0) "<span class='expense'>支出 ${money(expense)}</span>" else ""}
                  ${if (income > 0) "<span class='income'>收入 ${money(income)}</span>" else ""}
                </div>
              </div>
        """.trimIndent(),
        )
        // The block needs a diary. A day without a diary shows no meta line, even when its
        // transactions made isTrip true.
        if (diary != null && (diary.diaryText.isNotBlank() || metaPieces.isNotEmpty())) {
            sb.append("<div class=\"diary-block\">\n")
            if (diary.diaryText.isNotBlank()) {
                // Escaping happens before newlines are turned into <br>, so the inserted tags are
                // not escaped themselves.
                sb.append("<p class=\"diary-text\">${esc(diary.diaryText).replace("\n", "<br>")}</p>\n")
            }
            if (metaPieces.isNotEmpty()) {
                // The pieces are joined first and then escaped as one string.
                sb.append("<div class=\"meta\">${esc(metaPieces.joinToString(" · "))}</div>\n")
            }
            sb.append("</div>\n")
        }
        if (txs.isNotEmpty()) {
            sb.append("<div class=\"tx-list\">\n")
            // Within a day, transactions are listed by occurredAt, latest first.
            txs.sortedByDescending { it.occurredAt }.forEach { tx ->
                sb.append(renderTx(tx, photosByTx[tx.id].orEmpty(), photoCache, context))
            }
            sb.append("</div>\n")
        }
        // 日记自身的照片：直接附在日期底部
        val daypics = photosByDay[diary?.id].orEmpty()
        if (daypics.isNotEmpty()) {
            sb.append("<div class=\"photos\">\n")
            daypics.forEach { att -> sb.append(renderPhoto(att, photoCache, context)) }
            sb.append("</div>\n")
        }
        sb.append("</section>\n")
        return sb.toString()
    }

    /**
     * Renders one transaction. Any direction other than "income" gets expense styling and a "-"
     * sign.
     */
    private fun renderTx(
        tx: TransactionEntity,
        photos: List<AttachmentEntity>,
        photoCache: HashMap<String, Pair<String, String>>,
        context: Context,
    ): String {
        val isIncome = tx.direction == "income"
        val sign = if (isIncome) "+" else "-"
        // The time of day is shown in the device's default zone as HH:mm.
        val time = tx.occurredAt.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm", Locale.CHINESE))
        val metaParts = mutableListOf<String>().apply {
            if (tx.isTrip) add("✈️ 出差")
            tx.city?.takeIf { it.isNotBlank() }?.let { add(it) }
            // Both "reimbursable" and "reimbursed" show the same label, and other statuses show
            // nothing.
            if (tx.reimbursementStatus == "reimbursable" || tx.reimbursementStatus == "reimbursed") add("报销")
            // Each trimmed tag gets its own "#", so "a, b" becomes "#a #b".
            if (tx.tags.isNotBlank()) {
                add(tx.tags.split(",").joinToString(" ") { "#" + it.trim() })
            }
        }
        val sb = StringBuilder(1024)
        sb.append(
            """
            <div class="tx ${if (isIncome) "tx-income" else "tx-expense"}">
              <div class="tx-main">
                <span class="tx-amount ${if (isIncome) "income" else "expense"}">${sign}${money(tx.amountMinor)}</span>
                <span class="tx-cat">${esc(tx.categoryId)}</span>
                <span class="tx-time">$time</span>
              </div>
        """.trimIndent(),
        )
        if (tx.note.isNotBlank()) {
            // The note is escaped before its line breaks become <br>, as in the diary text.
            sb.append("""<p class="tx-note">${esc(tx.note).replace("\n", "<br>")}</p>""" + "\n")
        }
        if (metaParts.isNotEmpty()) {
            sb.append("""<div class="tx-meta">${esc(metaParts.joinToString(" · "))}</div>""" + "\n")
        }
        if (photos.isNotEmpty()) {
            sb.append("<div class=\"photos\">\n")
            photos.forEach { att -> sb.append(renderPhoto(att, photoCache, context)) }
            sb.append("</div>\n")
        }
        sb.append("</div>\n")
        return sb.toString()
    }

    private fun renderPhoto(
        att: AttachmentEntity,
        photoCache: HashMap<String, Pair<String, String>>,
        context: Context,
    ): String {
        // localUri is preferred over storagePath, and an attachment with neither renders as an
        // empty string.
        val source = att.localUri ?: att.storagePath ?: return ""
        // Only successful conversions are stored, so a failing source is read and decoded again
        // for every attachment that points to it.
        val uris = photoCache[source] ?: buildPhotoDataUris(source, context)?.also { photoCache[source] = it }
        // The small URI is the visible src, and data-full holds the large one, which openImage
        // copies into the lightbox.
        return if (uris != null) {
            """<img class="photo-thumb" src="${uris.first}" data-full="${uris.second}" alt="照片" loading="lazy" onclick="openImage(this)">
""".trimIndent() + "\n"
        } else {
            ""
        }
    }

    /** 由同一份原始字节派生缩略图 + 放大图两个内嵌 data: URI。 */
    private fun buildPhotoDataUris(source: String, context: Context): Pair<String, String>? {
        // Returns both URIs or null. Any exception while reading or encoding is logged and turns
        // into null, so one bad photo does not stop the export.
        return try {
            val bytes = readSourceBytes(source, context) ?: return null
            // The same bytes are decoded twice, once for each target size.
            val thumb = encodeScaled(bytes, maxDimension = 400, quality = 72)
            val full = encodeScaled(bytes, maxDimension = 1280, quality = 82)
            if (thumb != null && full != null) thumb to full else null
        } catch (e: Exception) {
            AppLog.e("HtmlExport", "图片转码失败: $source", e)
            null
        }
    }

    /** byte[] → 等比缩放 → jpeg → data:image/jpeg;base64,... */
    private fun encodeScaled(bytes: ByteArray, maxDimension: Int, quality: Int): String? {
        // This bounds-only pass reads the image size without allocating pixels. Bytes that cannot
        // be decoded leave the size non-positive and return null.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        // The power-of-two sample keeps doubling while both halved sides stay at or above
        // maxDimension. For 4000x3000 and 400, the sample stops at 4 because 3000/8 = 375 < 400,
        // so the decode is about 1000x750.
        while (opts.outWidth / (sample * 2) >= maxDimension && opts.outHeight / (sample * 2) >= maxDimension) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        // Exact scaling makes the longer side equal maxDimension. For example, 2000x1500 at 1280
        // gives a ratio of 0.64 and a size of 1280x960.
        val scaled = if (raw.width > maxDimension || raw.height > maxDimension) {
            val ratio = maxDimension.toFloat() / max(raw.width, raw.height)
            Bitmap.createScaledBitmap(raw, (raw.width * ratio).toInt(), (raw.height * ratio).toInt(), true)
                .also { if (it != raw) raw.recycle() }
        } else {
            raw
        }
        val baos = ByteArrayOutputStream()
        // The bitmap is compressed to JPEG at the given quality and recycled right after, since
        // only the encoded bytes are needed.
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        scaled.recycle()
        // NO_WRAP keeps the base64 on one line, so it fits inside the src and data-full attribute
        // values.
        return "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Picks the reader by prefix. A data: URI is decoded after its first comma, and a missing
     * comma or one at index 0 gives null. content: URIs go through the ContentResolver. file: URIs
     * and absolute paths return null if the file does not exist. Anything else is tried as bare
     * base64. Other exceptions are logged and give null.
     */
    private fun readSourceBytes(source: String, context: Context): ByteArray? {
        return try {
            when {
                source.startsWith("data:") -> {
                    val comma = source.indexOf(",")
                    if (comma > 0) Base64.decode(source.substring(comma + 1), Base64.DEFAULT) else null
                }
                source.startsWith("content:") -> context.contentResolver.openInputStream(Uri.parse(source))?.use { it.readBytes() }
                source.startsWith("file:") || source.startsWith("/") -> {
                    val path = if (source.startsWith("file:")) Uri.parse(source).path else source
                    path?.let { File(it).takeIf { f -> f.exists() }?.readBytes() }
                }
                else -> try { Base64.decode(source, Base64.DEFAULT) } catch (_: Exception) { null }
            }
        } catch (e: Exception) {
            AppLog.e("HtmlExport", "读取图片失败: $source", e)
            null
        }
    }

    /**
     * Returns the doctype, the head with all the CSS and the two lightbox functions. The class
     * names written by renderDay, renderTx and renderPhoto, such as income, expense, trip and
     * photo-thumb, are styled here, so renaming one side means renaming the other.
     */
    private fun head() = """<!DOCTYPE html>
<html lang="zh-CN">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1.0">
<title>Money Daily · 日记全集</title>
<style>
  :root {
    --ink: #1a1a1a;
    --ink-2: #555555;
    --ink-3: #8a8a8a;
    --line: #e5e5e5;
    --paper: #fafafa;
    --card: #ffffff;
    --accent: #2f6fed;
    --income: #1a9c63;
    --expense: #e03e3e;
    --trip: #d97706;
  }
  * { box-sizing: border-box; margin: 0; padding: 0; }
  body {
    font-family: -apple-system, BlinkMacSystemFont, "PingFang SC", "Microsoft YaHei", "Noto Sans SC", sans-serif;
    background: var(--paper);
    color: var(--ink);
    line-height: 1.6;
    padding: 16px;
    max-width: 860px;
    margin: 0 auto;
    padding-bottom: 64px;
  }
  .page-header { padding: 24px 4px 20px; }
  .page-header h1 { font-size: 22px; font-weight: 700; letter-spacing: 0.5px; }
  .stats { display: flex; flex-wrap: wrap; gap: 12px; margin-top: 14px; }
  .stat {
    background: var(--card); border: 1px solid var(--line); border-radius: 10px;
    padding: 8px 14px; display: flex; flex-direction: column; align-items: center; min-width: 72px;
  }
  .stat-num { font-size: 16px; font-weight: 700; font-variant-numeric: tabular-nums; }
  .stat-label { font-size: 11px; color: var(--ink-3); margin-top: 2px; }
  .trip { color: var(--trip); }
  .day {
    background: var(--card);
    border: 1px solid var(--line);
    border-radius: 12px;
    padding: 18px 20px;
    margin-bottom: 16px;
  }
  .day-head { display: flex; justify-content: space-between; align-items: flex-end; border-bottom: 2px solid var(--ink); padding-bottom: 10px; margin-bottom: 14px; }
  .day-date { display: flex; align-items: baseline; gap: 10px; }
  .day-num { font-size: 34px; font-weight: 800; line-height: 1; font-variant-numeric: tabular-nums; }
  .day-sub { font-size: 13px; color: var(--ink-2); }
  .day-totals { display: flex; gap: 12px; font-size: 13px; font-weight: 600; font-variant-numeric: tabular-nums; }
  .diary-block { margin-bottom: 12px; }
  .diary-text { font-size: 15px; white-space: pre-wrap; word-break: break-word; }
  .meta { font-size: 12px; color: var(--ink-3); margin-top: 6px; }
  .tx-list { display: flex; flex-direction: column; }
  .tx { border-top: 1px dashed var(--line); padding: 10px 0; }
  .tx-main { display: flex; align-items: center; gap: 10px; flex-wrap: wrap; }
  .tx-amount { font-size: 18px; font-weight: 700; font-variant-numeric: tabular-nums; }
  .tx-cat {
    background: #f0f0f0; border-radius: 5px; padding: 1px 8px;
    font-size: 12px; color: var(--ink-2);
  }
  .tx-time { font-size: 12px; color: var(--ink-3); margin-left: auto; font-variant-numeric: tabular-nums; }
  .tx-note { font-size: 14px; margin-top: 4px; word-break: break-word; }
  .tx-meta { font-size: 12px; color: var(--ink-3); margin-top: 2px; }
  .income { color: var(--income); }
  .expense { color: var(--expense); }
  .photos { display: grid; grid-template-columns: repeat(auto-fill, minmax(140px, 1fr)); gap: 8px; margin-top: 10px; }
  .photo-thumb {
    width: 100%; height: 140px; object-fit: cover; border-radius: 8px;
    border: 1px solid var(--line); background: #eee; cursor: zoom-in;
    transition: transform .15s ease;
  }
  .photo-thumb:hover { transform: scale(1.03); }
  .page-footer { text-align: center; font-size: 12px; color: var(--ink-3); margin-top: 24px; }
  /* 图片放大查看 */
  #lightbox {
    display: none; position: fixed; inset: 0; z-index: 999;
    background: rgba(0,0,0,.92); align-items: center; justify-content: center;
    cursor: zoom-out; padding: 16px;
  }
  #lightbox img {
    max-width: 96vw; max-height: 96vh; object-fit: contain;
    border-radius: 6px; box-shadow: 0 8px 40px rgba(0,0,0,.6);
  }
  #lightbox .lb-close {
    position: absolute; top: 14px; right: 18px; color: #fff; font-size: 30px;
    line-height: 1; cursor: pointer; user-select: none;
  }
  @media (max-width: 480px) {
    .day { padding: 14px 14px; }
    .day-num { font-size: 28px; }
    .tx-time { display: none; }
  }
</style>
<script>
  function openImage(el) {
    var full = el.getAttribute('data-full');
    if (!full) return;
    document.getElementById('lightbox-img').src = full;
    document.getElementById('lightbox').style.display = 'flex';
  }
  function closeImage() {
    document.getElementById('lightbox').style.display = 'none';
  }
</script>
</head>
"""

    /**
     * "&" is replaced first so the entities produced by the later replacements are not escaped a
     * second time.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        .replace("'", "&#39;")

    /**
     * Divides minor units by 100 and prints two decimals after the yen sign, so 12345 becomes
     * ¥123.45. A negative input already carries its own minus sign.
     */
    private fun money(minor: Long): String = "¥%.2f".format(minor / 100.0)

    /** 插到页面末尾、`</body>` 之前的灯箱容器 HTML。 */
    private val LIGHTBOX_HTML = """
<div id="lightbox" onclick="closeImage()">
  <span class="lb-close" onclick="closeImage()">&times;</span>
  <img id="lightbox-img" alt="大图">
</div>
"""
}

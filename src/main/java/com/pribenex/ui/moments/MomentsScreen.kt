/*
 * Renders the timeline of day cards from MomentsUiState and sends every edit, delete, sync, photo
 * and navigation request out through the callbacks it is given. State flows one way: the caller's
 * dayGroups drive the LazyColumn, while the editing transaction, the sync message and the last
 * deletion drive the edit dialog and the snackbars. The search dialog runs searchDayGroups over
 * the same dayGroups and hands the hits to MomentsSearchPanel. That panel shares this screen's
 * listState, coroutine scope and snackbar host, so a chosen hit can scroll the list. Camera and
 * photo-picker results find their day through cameraTargetDate, which must be set before each
 * launch.
 */
package com.pribenex.ui.moments

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.pribenex.core.money.MoneyMinorUnit
import com.pribenex.core.time.chineseWeekday
import com.pribenex.photos.rememberPhotoPickerLauncher
import com.pribenex.ui.components.AmountVariant
import com.pribenex.ui.components.AppTopBar
import com.pribenex.ui.components.ListSkeleton
import com.pribenex.ui.components.MoneyAmountText
import com.pribenex.ui.components.MoneyCard
import com.pribenex.ui.components.PribeNexTextField
import com.pribenex.ui.components.ZoomableImageViewer
import com.pribenex.ui.components.loadSampledBitmap
import com.pribenex.ui.theme.AppColors
import com.pribenex.ui.theme.AppIcons
import com.pribenex.ui.theme.Dimens
import com.pribenex.util.AppLog
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 时光轴：按天倒序的卡片（当天支出、账目、日记、照片），每月/年最早一张卡片附带汇总。
 * The screen holds no records itself; every change goes out through a callback. Only dialog
 * visibility, the search text, the gallery and the camera target live here in remember.
 */
@Composable
fun MomentsScreen(
    state: MomentsUiState,
    onNavigateHome: () -> Unit,
    onDeleteTransaction: (String) -> Unit,
    lastDeleted: DeletedTransaction?,
    onUndoDelete: () -> Unit,
    onClearUndo: () -> Unit,
    onStartEditing: (MomentTransactionDisplay) -> Unit,
    onCancelEditing: () -> Unit,
    onUpdateTransaction: (id: String, amountText: String, categoryId: String, note: String, city: String, tags: String) -> Unit,
    onSyncToCloud: () -> Unit,
    onClearSyncMessage: () -> Unit,
    onDayClick: (LocalDate) -> Unit,
    onAddDayPhoto: (LocalDate, String) -> Unit,
    zoneId: ZoneId = ZoneId.systemDefault(),
) {
    // The gallery list and start index keep their last values after the viewer closes; only
    // showGallery decides whether the viewer is drawn.
    val galleryImages = remember { mutableStateOf<List<String>>(emptyList()) }
    val galleryStartIndex = remember { mutableStateOf(0) }
    val showGallery = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }
    val showSearch = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    // Shared by the camera and the photo picker: each launch path writes the card's date here
    // before launching, and both result callbacks read it back.
    val cameraTargetDate = remember { mutableStateOf(LocalDate.now()) }
    // Stays Uri.EMPTY until launchCameraFor has produced a FileProvider URI.
    val cameraUri = remember { mutableStateOf(Uri.EMPTY) }
    // Also scrolled from outside the list: the date picker and each search hit move it through
    // scrollToSearchHit.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    val datePickerState = rememberDatePickerState()

    // Sets the list and start index before making the gallery visible, so it opens on the tapped
    // image.
    val openGallery: (List<String>, Int) -> Unit = { images, index ->
        galleryImages.value = images
        galleryStartIndex.value = index
        showGallery.value = true
    }

    // TakePicture reports only success or failure, so the day and the target URI are kept before
    // launching.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) onAddDayPhoto(cameraTargetDate.value, cameraUri.value.toString())
    }
    // The picker hands back the chosen URI itself, so only the day must be stored beforehand,
    // which onPickPhoto does.
    val photoPicker = rememberPhotoPickerLauncher { uri -> onAddDayPhoto(cameraTargetDate.value, uri.toString()) }

    // Names a target file in the cache's camera folder, turns it into a content URI through
    // FileProvider, records the day and URI, then starts the camera. The date and URI are assigned
    // only after getUriForFile returns, so a failure leaves the earlier target untouched.
    // FileProvider throws when the authority has no matching provider or the folder is outside its
    // configured paths, and any such exception lands in the catch block.
    fun launchCameraFor(date: LocalDate) {
        try {
            // The name comes from the current millisecond, as in day_<millis>.jpg, so each shot
            // gets its own file; mkdirs creates the folder on first use and does nothing when it
            // already exists.
            val file = File(File(context.cacheDir, "camera").apply { mkdirs() }, "day_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(context, "com.pribenex.fileprovider", file)
            cameraTargetDate.value = date
            cameraUri.value = uri
            cameraLauncher.launch(uri)
        } catch (e: Exception) {
            AppLog.e("Moments", "无法打开相机", e)
            // showSnackbar suspends, so it runs in the composition's scope rather than inside this
            // plain function.
            scope.launch { snackbarHostState.showSnackbar("无法打开相机") }
        }
    }

    // Keyed on the message text, so a new message restarts the effect. Clearing it afterwards sets
    // it back to null, so the same text arriving again later still counts as a change and is shown
    // again.
    LaunchedEffect(state.syncMessage) {
        state.syncMessage?.let {
            showSnackbarMessage(snackbarHostState, it)
            onClearSyncMessage()
        }
    }
    // showSnackbar suspends until the user taps 撤销, dismisses it, or the short duration runs out;
    // only the action leads to onUndoDelete, and every other result leads to onClearUndo. A new
    // lastDeleted arriving while the snackbar is up cancels this run, which removes that snackbar
    // without calling either callback for the earlier deletion.
    LaunchedEffect(lastDeleted) {
        if (lastDeleted != null) {
            val result = snackbarHostState.showSnackbar("已删除", actionLabel = "撤销", duration = SnackbarDuration.Short)
            if (result == SnackbarResult.ActionPerformed) onUndoDelete() else onClearUndo()
        }
    }
    // Active for as long as this screen is composed, so system back on the timeline calls
    // onNavigateHome instead of the default back behaviour.
    BackHandler { onNavigateHome() }

    Scaffold(
        topBar = {
            AppTopBar(
                title = "时光轴",
                actions = {
                    TextButton(onClick = { showDatePicker.value = true }) { Text("日期") }
                    // The query is cleared before the search becomes visible, so the search always
                    // opens empty and never shows a previous query.
                    TextButton(onClick = {
                        searchQuery.value = ""
                        showSearch.value = true
                    }) { Text("搜索") }
                    // SYNCING and IDLE share the Sync icon and differ only in colour:
                    // onSurfaceVariant versus primary.
                    val (syncIcon, color) = when (state.syncState) {
                        CloudSyncState.SYNCING -> AppIcons.Sync to MaterialTheme.colorScheme.onSurfaceVariant
                        CloudSyncState.SYNCED -> AppIcons.Done to MaterialTheme.colorScheme.primary
                        CloudSyncState.FAILED -> AppIcons.Warning to MaterialTheme.colorScheme.error
                        CloudSyncState.IDLE -> AppIcons.Sync to MaterialTheme.colorScheme.primary
                    }
                    // Disabled only while SYNCING. FAILED stays clickable, so the user can retry.
                    IconButton(
                        onClick = { if (state.syncState != CloudSyncState.SYNCING) onSyncToCloud() },
                        enabled = state.syncState != CloudSyncState.SYNCING,
                    ) {
                        // The content description is what accessibility services read; the icon
                        // and tint come from the state mapping above.
                        Icon(syncIcon, "同步到云端", Modifier.size(22.dp), tint = color)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        if (state.isLoading) {
            // Loading is checked before emptiness, so an empty list during loading shows the
            // skeleton, not the prompt.
            ListSkeleton(Modifier.padding(padding))
        } else if (state.dayGroups.isEmpty()) {
            // Shown only once loading has finished with no day groups; the button calls
            // onNavigateHome.
            Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("还没有记录", color = AppColors.textSecondary)
                TextButton(onClick = onNavigateHome) { Text("去记一笔") }
            }
        } else {
            // One item per day group, so a day's index in state.dayGroups is its list index.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = Dimens.screenHorizontalPadding, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
            ) {
                // Date strings as keys keep each card's state and the scroll position attached to
                // the right day when new days are inserted at the top; duplicate dates in
                // dayGroups would break Compose's unique-key rule.
                items(state.dayGroups, key = { it.date.toString() }) { group ->
                    MomentDayCard(
                        group = group,
                        zoneId = zoneId,
                        onDayClick = onDayClick,
                        onStartEditing = onStartEditing,
                        onDeleteTransaction = onDeleteTransaction,
                        openGallery = openGallery,
                        onTakePhoto = { launchCameraFor(group.date) },
                        onPickPhoto = {
                            cameraTargetDate.value = group.date
                            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                    )
                }
            }
        }

        // Runs only while the dialog is open. The field text is trimmed first, so " coffee " and
        // "coffee" give the same hits.
        if (showSearch.value) {
            val searchKw = searchQuery.value.trim()
            // Keyed on the trimmed keyword and on dayGroups, so a space that trimming removes does
            // not rerun the search, while new data does.
            val searchResults = remember(searchKw, state.dayGroups) { searchDayGroups(state.dayGroups, searchKw) }
            // The panel receives the MutableStates themselves, so its field can edit the query and
            // its hits can close the dialog.
            AlertDialog(
                onDismissRequest = { showSearch.value = false },
                // Only hides the search; the query is left as is.
                confirmButton = { TextButton(onClick = { showSearch.value = false }) { Text("关闭") } },
                title = { Text("搜索") },
                text = {
                    MomentsSearchPanel(searchKw, searchResults, state, scope, listState, searchQuery, showSearch, snackbarHostState)
                },
            )
        }

        if (showDatePicker.value) {
            DatePickerDialog(
                onDismissRequest = { showDatePicker.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        // The picker reports the selected day as UTC epoch millis. A day on the
                        // timeline is scrolled to; any other day is opened.
                        datePickerState.selectedDateMillis?.let { millis ->
                            val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                            // Example: a picked day that is the third card gives idx 2 and scrolls
                            // there, because each day group is one list item; a day with no card
                            // gives -1 and goes to onDayClick instead.
                            val idx = state.dayGroups.indexOfFirst { it.date == date }
                            if (idx >= 0) scope.launch { scrollToSearchHit(listState, idx) } else onDayClick(date)
                        }
                        showDatePicker.value = false
                    }) { Text("确定") }
                },
                dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("取消") } },
            ) {
                // datePickerState is remembered at screen level, so reopening the dialog shows the
                // last picked day.
                DatePicker(state = datePickerState)
            }
        }

        // The edit dialog follows view-model state alone: it appears while editingTransaction is
        // non-null, and both cancel and save leave only as callbacks.
        state.editingTransaction?.let { tx ->
            MomentEditDialog(tx, onCancelEditing, onUpdateTransaction)
        }

        // The viewer opens at galleryStartIndex within galleryImages; openGallery sets both
        // together.
        if (showGallery.value) {
            ZoomableImageViewer(galleryImages.value, galleryStartIndex.value, onDismiss = { showGallery.value = false })
        }
    }
}

/**
 * Draws one day: a header row that opens the day, one tappable row per transaction that starts
 * editing, then the diary, the day's photos, the two add-photo buttons and any period summaries.
 * It keeps no state; every tap goes straight to a lambda it was given.
 */
@Composable
private fun MomentDayCard(
    group: MomentDayGroup,
    zoneId: ZoneId,
    onDayClick: (LocalDate) -> Unit,
    onStartEditing: (MomentTransactionDisplay) -> Unit,
    onDeleteTransaction: (String) -> Unit,
    openGallery: (List<String>, Int) -> Unit,
    onTakePhoto: () -> Unit,
    onPickPhoto: () -> Unit,
) {
    MoneyCard(verticalArrangement = 6.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onDayClick(group.date) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Month, day and weekday only, with no year.
            Text(
                "${group.date.monthValue}月${group.date.dayOfMonth}日 ${group.date.chineseWeekday()}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Compared against today's date from the device clock in the system zone, independent
            // of zoneId.
            if (group.date == LocalDate.now()) {
                Spacer(Modifier.width(6.dp))
                Text("今天", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.weight(1f))
            // The day's total in minor units, drawn with MoneyAmountText's default variant.
            MoneyAmountText(group.totalExpenseMinor)
        }
        group.entries.forEach { tx ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onStartEditing(tx) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The raw categoryId is shown as the title, with no lookup to a display
                        // name.
                        Text(tx.categoryId, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.width(6.dp))
                        // The instant is converted in zoneId before formatting, so 06:30 UTC shows
                        // as 14:30 in a UTC+8 zone.
                        Text(
                            tx.occurredAt.atZone(zoneId).format(DateTimeFormatter.ofPattern("HH:mm")),
                            color = AppColors.textTertiary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (tx.isTrip) {
                            Spacer(Modifier.width(6.dp))
                            Icon(AppIcons.trip, "出行", Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
                        }
                    }
                    // Blank parts are dropped before joining: note "lunch", city null and tags
                    // "work" give "lunch · work", and all-blank parts give an empty string, which
                    // hides the line.
                    val details = listOf(tx.note, tx.city.orEmpty(), tx.tags).filter { it.isNotBlank() }.joinToString(" · ")
                    if (details.isNotEmpty()) {
                        Text(details, color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // Each entry passes its own photo list, so the gallery pages through that
                    // entry's photos alone.
                    if (tx.photoUris.isNotEmpty()) PhotoThumbnails(tx.photoUris, openGallery)
                }
                // Only the exact direction string "expense" gets the expense style; every other
                // value is drawn neutral.
                MoneyAmountText(
                    tx.amountMinor,
                    variant = if (tx.direction == "expense") AmountVariant.Expense else AmountVariant.Neutral,
                )
                // Deletes at once by id with no confirmation; undo is offered afterwards through
                // the lastDeleted snackbar on the screen.
                IconButton(onClick = { onDeleteTransaction(tx.id) }) {
                    Icon(Icons.Default.Delete, "删除", Modifier.size(18.dp), tint = AppColors.textTertiary)
                }
            }
        }
        if (group.diaryText.isNotBlank()) {
            Text(group.diaryText, style = MaterialTheme.typography.bodyMedium)
        }
        // Day-level photos, separate from the entries' photos, open in the gallery as their own
        // list.
        if (group.photoUris.isNotEmpty()) PhotoThumbnails(group.photoUris, openGallery)
        Row {
            // 加照片 takes a new picture with the camera and 选图 picks an existing image; both end in
            // onAddDayPhoto for this card's date.
            TextButton(onClick = onTakePhoto) { Text("加照片") }
            TextButton(onClick = onPickPhoto) { Text("选图") }
        }
        // Present only on a card that carries a month or year summary; when both exist, the month
        // block comes first.
        group.monthSummary?.let { PeriodSummaryBlock(it) }
        group.yearSummary?.let { PeriodSummaryBlock(it) }
    }
}

/**
 * A grey rounded block with the period label and its expense total, the trip-day count, then one
 * row per category total in the order the summary gives.
 */
@Composable
private fun PeriodSummaryBlock(summary: PeriodSummary) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .background(AppColors.fill)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(summary.label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.weight(1f))
            MoneyAmountText(summary.totalExpenseMinor)
        }
        Text("出行 ${summary.tripDays} 天", color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        summary.categoryTotals.forEach { total ->
            Row {
                Text(total.category, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                MoneyAmountText(total.amountMinor, bold = false, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Each thumbnail decodes its own URI and shows a 64dp grey square until its bitmap arrives;
 * tapping one opens the gallery on the full list at that thumbnail's index.
 */
@Composable
private fun PhotoThumbnails(uris: List<String>, openGallery: (List<String>, Int) -> Unit) {
    val context = LocalContext.current
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        uris.forEachIndexed { i, uri ->
            // Decoded off the main thread; the grey box stays when the file cannot be read.
            val bitmap by produceState<ImageBitmap?>(null, uri) {
                // produceState is keyed on uri, so a different URI at the same position starts a
                // new decode, and a thumbnail leaving composition cancels its load.
                value = withContext(Dispatchers.IO) { loadSampledBitmap(uri, 240, context)?.asImageBitmap() }
            }
            Box(
                Modifier
                    .size(64.dp)
                    .clip(MaterialTheme.shapes.small)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { openGallery(uris, i) },
            ) {
                // ContentScale.Crop fills the square and cuts off the overflow along the image's
                // longer side.
                bitmap?.let { Image(it, "照片", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            }
        }
    }
}

/**
 * Edits local copies of the transaction's fields and, on save, sends all of them as raw text to
 * onUpdateTransaction; no parsing or validation happens here.
 */
@Composable
private fun MomentEditDialog(
    tx: MomentTransactionDisplay,
    onCancelEditing: () -> Unit,
    onUpdateTransaction: (id: String, amountText: String, categoryId: String, note: String, city: String, tags: String) -> Unit,
) {
    // Keyed on tx.id: a different transaction resets every field, while recompositions for the
    // same id keep what the user typed. The amount starts as a plain decimal converted from minor
    // units and goes back as the edited text.
    val amount = remember(tx.id) { mutableStateOf(MoneyMinorUnit.toPlainDecimal(tx.amountMinor)) }
    val category = remember(tx.id) { mutableStateOf(tx.categoryId) }
    val note = remember(tx.id) { mutableStateOf(tx.note) }
    // A null city becomes an empty field, so saving sends an empty string rather than null.
    val city = remember(tx.id) { mutableStateOf(tx.city.orEmpty()) }
    val tags = remember(tx.id) { mutableStateOf(tx.tags) }
    // The view model closes the editor only after a successful save.
    AlertDialog(
        onDismissRequest = onCancelEditing,
        title = { Text("编辑记录") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The decimal keyboard only limits the keys offered; whatever text the field holds
                // is what save sends.
                PribeNexTextField(amount.value, { amount.value = it }, "金额", keyboardType = KeyboardType.Decimal)
                PribeNexTextField(category.value, { category.value = it }, "分类")
                PribeNexTextField(note.value, { note.value = it }, "备注", multiline = true)
                PribeNexTextField(city.value, { city.value = it }, "城市")
                PribeNexTextField(tags.value, { tags.value = it }, "标签")
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onUpdateTransaction(tx.id, amount.value, category.value, note.value, city.value, tags.value)
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onCancelEditing) { Text("取消") } },
    )
}

// 关键词命中日记、金额、定位、备注、标签或分类的日子；每天只出一条（日期, 命中的文字）。
private fun searchDayGroups(groups: List<MomentDayGroup>, kw: String): List<Pair<LocalDate, String>> {
    // An empty keyword yields no hits, which the panel shows as its hint rather than as every day.
    if (kw.isEmpty()) return emptyList()
    // mapNotNull keeps the groups' order and gives at most one hit per day, which the panel relies
    // on for its date keys.
    return groups.mapNotNull { group ->
        val texts = listOf(group.diaryText) + group.entries.flatMap { tx ->
            listOf(tx.note, tx.city.orEmpty(), tx.tags, tx.categoryId, MoneyMinorUnit.toPlainDecimal(tx.amountMinor))
        }
        // The first matching text wins, ignoring case, checked in this order: the diary, then each
        // entry's note, city, tags, category and amount text. Example: keyword "tea" with diary
        // "Tea at noon" and a note "green tea" yields the diary; the snippet is cut to its first
        // 80 characters.
        texts.firstOrNull { it.contains(kw, ignoreCase = true) }?.let { group.date to it.take(80) }
    }
}

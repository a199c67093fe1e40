package com.pribenex.ui.home

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pribenex.ui.components.AppTopBar
import com.pribenex.ui.components.FieldChip
import com.pribenex.ui.components.MoneyAmountField
import com.pribenex.ui.components.MoneyCard
import com.pribenex.ui.components.PribeNexTextField
import com.pribenex.ui.theme.AppIcons
import com.pribenex.ui.theme.Dimens
import com.pribenex.util.AppLog
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.delay

/**
 * The screen holds no entry data itself. Every field change goes out through a callback. Only
 * dialog visibility, the category filter, locating progress and the camera target live here in
 * remember, and they reset when the screen leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    state: HomeUiState,
    onAmountChanged: (String) -> Unit,
    onDateChanged: (LocalDate) -> Unit,
    onCategoryChanged: (String) -> Unit,
    onAddCustomCategory: (group: String, name: String) -> Unit,
    onCityChanged: (String) -> Unit,
    onNoteChanged: (String) -> Unit,
    onTripChanged: (Boolean) -> Unit,
    onAddPhoto: (String) -> Unit,
    onRemovePhoto: (Int) -> Unit,
    onSave: () -> Unit,
    onClearMessage: () -> Unit,
    onOpenSettings: () -> Unit = {},
    username: String = "",
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isLocating = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }
    val showAddress = remember { mutableStateOf(false) }
    val showPhotos = remember { mutableStateOf(false) }
    val showCategoryFilter = remember { mutableStateOf(false) }
    val categoryFilterQuery = remember { mutableStateOf("") }
    val newCategoryGroup = remember { mutableStateOf("其它") }
    val amountFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    val permissionAskedByUser = remember { mutableStateOf(false) }

    // Launchers are registered on every composition, outside the dialogs, so the address dialog
    // can launch the same request.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results -> onLocationResult(scope, permissionAskedByUser, isLocating, onCityChanged, snackbarHostState, context, results) }

    // 进入页面时：如果当前没有城市信息，并且现在已经拥有定位权限，
    // 则自动触发一次定位。
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs only once, on the first composition. A city that is cleared
        // later does not start locating again.
        if (state.city.isBlank()) {
            // Both fine and coarse must be granted. If only coarse was granted, the permission
            // request is launched again instead of locating.
            val already = locationPermissions.all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
            if (already) {
                AppLog.i("Locate", "已在打开应用时自动定位")
                locateCity(scope, isLocating, onCityChanged, snackbarHostState, context, auto = true)
            } else {
                // 权限尚未开启：发起一次系统权限请求。
                permissionAskedByUser.value = false
                locationLauncher.launch(locationPermissions)
            }
        }
    }

    // 打开页面时始终把焦点给金额并弹出键盘。
    LaunchedEffect(Unit) {
        // The short delay lets the amount field attach before focus is requested. requestFocus
        // throws if the FocusRequester is not attached yet, so runCatching keeps that from
        // stopping the keyboard call.
        delay(120)
        runCatching { amountFocusRequester.requestFocus() }
        keyboardController?.show()
    }

    // GetContent returns null when the picker is cancelled, so nothing is added then.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onAddPhoto(uri.toString())
    }

    // TakePicture reports only success or failure, so the target URI set before launching is kept
    // here. If it is still null, a successful capture adds nothing.
    val cameraImageUri = remember { mutableStateOf<Uri?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            cameraImageUri.value?.let { uri -> onAddPhoto(uri.toString()) }
        }
    }

    // Keyed on the message, so a new message restarts the effect and cancels the snackbar still
    // waiting. Clearing the message after the snackbar closes lets the same text show again later.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbarHostState.showSnackbar(it, duration = SnackbarDuration.Short)
            onClearMessage()
        }
    }

    Scaffold(
        topBar = {
            AppTopBar(
                title = "记一笔",
                actions = { topBarActions(onOpenSettings, username) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .navigationBarsPadding()
                .padding(bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(Dimens.AmountDisplayHeight)
                    .padding(horizontal = Dimens.screenHorizontalPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Input is locked while saving, so the amount cannot change under a save in
                    // progress.
                    MoneyAmountField(
                        value = state.amount,
                        onValueChange = onAmountChanged,
                        focusRequester = amountFocusRequester,
                        enabled = !state.isSaving,
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                SaveButton(
                    enabled = (state.amount.isNotBlank() || state.note.isNotBlank()) && !state.isSaving,
                    saving = state.isSaving,
                    onClick = onSave,
                )
            }

            // The chips scroll sideways instead of wrapping, so the row keeps its fixed height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(Dimens.FieldChipHeight)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = Dimens.screenHorizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FieldChip(
                    icon = AppIcons.calendar,
                    label = dateChipLabel(state.entryDate),
                    onClick = { showDatePicker.value = true },
                )
                FieldChip(
                    icon = AppIcons.trip,
                    label = if (state.isTrip) "当天出差 是" else "当天出差 否",
                    onClick = { onTripChanged(!state.isTrip) },
                    tinted = state.isTrip,
                )
                FieldChip(
                    icon = AppIcons.gallery,
                    label = if (state.photoUris.isEmpty()) "照片" else "照片 ${state.photoUris.size}",
                    onClick = { showPhotos.value = true },
                    tinted = state.photoUris.isNotEmpty(),
                )
            }

            AddressRow(
                city = state.city,
                locating = isLocating.value,
                onClick = { showAddress.value = true },
            )

            PribeNexTextField(
                value = state.note,
                onValueChange = onNoteChanged,
                label = "备注…",
                singleLine = true,
                maxLines = 3,
                enabled = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.screenHorizontalPadding),
            )

            // Weight 1 gives the card all the height left after the fixed rows above.
            MoneyCard(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = Dimens.screenHorizontalPadding),
                verticalArrangement = 8.dp,
            ) {
                MoneyCardContent(
                    state = state,
                    categoryFilterQuery = categoryFilterQuery,
                    newCategoryGroup = newCategoryGroup,
                    showCategoryFilter = showCategoryFilter,
                    onCategoryChanged = onCategoryChanged,
                )
            }
        }

        // The dialogs sit inside the Scaffold content and show only while their flags are true.
        // Dismissing one resets its flag.
        if (showAddress.value) {
            AlertDialog(
                onDismissRequest = { showAddress.value = false },
                confirmButton = { addressDialogConfirm(showAddress) },
                title = { Text("城市 / 区域") },
                text = {
                    addressDialogText(
                        state = state,
                        onCityChanged = onCityChanged,
                        locationPermissions = locationPermissions,
                        context = context,
                        scope = scope,
                        locationLauncher = locationLauncher,
                        isLocating = isLocating,
                        snackbarHostState = snackbarHostState,
                        permissionAskedByUser = permissionAskedByUser,
                    )
                },
                shape = MaterialTheme.shapes.extraLarge,
                containerColor = MaterialTheme.colorScheme.surface,
            )
        }

        if (showPhotos.value) {
            AlertDialog(
                onDismissRequest = { showPhotos.value = false },
                confirmButton = { photosDialogConfirm(showPhotos) },
                title = { Text("照片") },
                text = {
                    photosDialogText(
                        state = state,
                        context = context,
                        onRemovePhoto = onRemovePhoto,
                        galleryLauncher = galleryLauncher,
                        cameraLauncher = cameraLauncher,
                        cameraImageUri = cameraImageUri,
                    )
                },
                shape = MaterialTheme.shapes.extraLarge,
                containerColor = MaterialTheme.colorScheme.surface,
            )
        }

        if (showCategoryFilter.value) {
            AlertDialog(
                onDismissRequest = { showCategoryFilter.value = false },
                confirmButton = { categoryDialogConfirm(showCategoryFilter) },
                title = { Text("消费类别") },
                text = {
                    categoryDialogText(
                        state = state,
                        categoryFilterQuery = categoryFilterQuery,
                        onAddCustomCategory = onAddCustomCategory,
                        newCategoryGroup = newCategoryGroup,
                        showCategoryFilter = showCategoryFilter,
                        onCategoryChanged = onCategoryChanged,
                    )
                },
                shape = MaterialTheme.shapes.extraLarge,
                containerColor = MaterialTheme.colorScheme.surface,
            )
        }

        if (showDatePicker.value) {
            // The picker state is created when the dialog opens and dropped when it closes. Each
            // opening starts from the current entry date.
            val datePickerState = rememberDatePickerState(
                initialSelectedDateMillis = state.entryDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            )
            DatePickerDialog(
                onDismissRequest = { showDatePicker.value = false },
                confirmButton = {
                    datePickerConfirm(datePickerState, onDateChanged, showDatePicker)
                },
                dismissButton = {
                    datePickerDismiss(showDatePicker)
                },
            ) {
                DatePicker(state = datePickerState)
            }
        }
    }
}

package com.pribenex.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

import com.pribenex.ui.theme.AppColors

/**
 * The placeholder keeps the bodyMedium size, so it can render larger than the 13sp text typed into
 * long fields.
 */
private val LONG_TEXT_FONT_SIZE = 13.sp
// Visual line caps for long text fields.
private const val MULTILINE_MAX_LINES_CAP = 4
/**
 * Must stay at or below 8, the lower clamp bound for text-area max lines. Otherwise the min-lines
 * coerceIn gets an empty range and throws.
 */
private const val TEXT_AREA_MIN_LINES_FLOOR = 4
/**
 * Must stay at or above 8, or coerceIn(8, cap) throws. A text area asking for 20 lines gets 16.
 */
private const val TEXT_AREA_MAX_LINES_CAP = 16

/**
 * App-wide text field.
 *
 * Set [multiline] for 2–4 line text inputs; single-line otherwise. [maxLines] is
 * clamped to 2–4 visual lines even when callers request a larger soft cap.
 * [onPageBackground] makes the unfocused field fill use the theme's surface color instead of [AppColors.fill].
 */
@Composable
fun PribeNexTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    multiline: Boolean = false,
    maxLines: Int = if (multiline) 3 else 1,
    keyboardType: KeyboardType = KeyboardType.Text,
    prefix: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    enabled: Boolean = true,
    onPageBackground: Boolean = false,
) {
    // For a single-line field, maxLines is ignored and forced to 1. For a multiline field, 10
    // becomes 4 and 1 becomes 2.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        // Text fields use LONG_TEXT_FONT_SIZE only when multiline is requested.
        textStyle = if (multiline) MaterialTheme.typography.bodyMedium.copy(fontSize = LONG_TEXT_FONT_SIZE) else MaterialTheme.typography.bodyMedium,
        singleLine = !multiline,
        minLines = 1,
        maxLines = if (multiline) maxLines.coerceIn(2, MULTILINE_MAX_LINES_CAP) else 1,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        prefix = prefix,
        trailingIcon = trailingIcon,
        enabled = enabled,
        // Shown as a placeholder, never as a label.
        placeholder = { Text(label, style = MaterialTheme.typography.bodyMedium) },
        shape = MaterialTheme.shapes.medium,
        colors = pribeNexFieldColors(onPageBackground = onPageBackground),
    )
}

/**
 * Tall multi-line text area. Its visible height is capped at 8–16 lines; longer content scrolls.
 */
@Composable
fun PribeNexTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    minLines: Int = 6,
    maxLines: Int = 14,
    onPageBackground: Boolean = false,
) {
    // Requests below 8 are raised to 8, so 3 becomes 8 and the default 14 stays 14.
    val cappedMaxLines = maxLines.coerceIn(8, TEXT_AREA_MAX_LINES_CAP)
    // Min lines are raised to at least 4 and never exceed the capped max, so minLines 2 becomes 4
    // and 12 with maxLines 10 becomes 10.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = LONG_TEXT_FONT_SIZE),
        singleLine = false,
        minLines = minLines.coerceIn(TEXT_AREA_MIN_LINES_FLOOR, cappedMaxLines),
        maxLines = cappedMaxLines,
        placeholder = { Text(placeholder, style = MaterialTheme.typography.bodyMedium) },
        shape = MaterialTheme.shapes.medium,
        colors = pribeNexFieldColors(onPageBackground = onPageBackground),
    )
}

/**
 * The unfocused border is transparent, so only the container fill outlines an idle field. With
 * onPageBackground, the focused and unfocused fills match and focus changes only the border.
 */
@Composable
private fun pribeNexFieldColors(onPageBackground: Boolean): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = MaterialTheme.colorScheme.primary,
    unfocusedBorderColor = Color.Transparent,
    focusedContainerColor = MaterialTheme.colorScheme.surface,
    unfocusedContainerColor = if (onPageBackground) MaterialTheme.colorScheme.surface else AppColors.fill,
    cursorColor = MaterialTheme.colorScheme.primary,
    focusedPlaceholderColor = AppColors.textTertiary,
    unfocusedPlaceholderColor = AppColors.textTertiary,
)

/*
 * A stateless amount input. The caller owns the text, the focus requester and the enabled flag,
 * and every keystroke is reported unchanged. The currency sign and the field share one text style,
 * so they match in size, weight and colour.
 */
package com.pribenex.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.pribenex.ui.theme.AppColors

/**
 * The large "¥" amount input of the home screen. The raw text goes to [onValueChange]; the view
 * model sanitizes it.
 */
@Composable
fun MoneyAmountField(
    value: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // tnum asks the font for tabular figures, so each digit takes the same width and the amount
    // does not shift sideways as it changes.
    val style = MaterialTheme.typography.headlineLarge.copy(
        fontSize = 34.sp,
        fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = "tnum",
        color = AppColors.textPrimary,
    )
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text("¥", style = style)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.focusRequester(focusRequester).testTag("amount"),
            enabled = enabled,
            singleLine = true,
            textStyle = style,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            decorationBox = { inner ->
                if (value.isEmpty()) Text("0.00", style = style.copy(color = AppColors.textTertiary))
                inner()
            },
        )
    }
}

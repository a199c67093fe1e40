package com.pribenex.ui.home

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pribenex.App
import com.pribenex.ui.components.pressScale
import com.pribenex.ui.theme.AppColors
import com.pribenex.ui.theme.Dimens
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

private val SAVE_BUTTON_WIDTH = 0.dp

@Composable
private fun SaveButton(
    enabled: Boolean,
    saving: Boolean,
    onClick: () -> Unit,
) {
    // One source feeds both Button and pressScale, so the scale follows the same presses the
    // button sees.
    val interactionSource = remember { MutableInteractionSource() }
    val shape = MaterialTheme.shapes.medium
    Button(
        onClick = onClick,
        modifier = Modifier
            .width(SAVE_BUTTON_WIDTH)
            .height(Dimens.buttonHeight)
            .then(
                if (enabled) Modifier.shadow(
                    3.dp, shape,
                    spotColor = AppColors.primaryShadow,
                    ambientColor = AppColors.primaryShadow,
                ) else Modifier
            )
            .pressScale(interactionSource),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            disabledContainerColor = MaterialTheme.colorScheme.outlineVariant,
            disabledContentColor = AppColors.textTertiary,
        ),
        contentPadding = PaddingValues(horizontal = 0.dp),
        interactionSource = interactionSource,
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp,
        ),
    ) {
        Text(
            if (saving) "保存中" else "保存",
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * 带 5s 上限的地址解析。
 *
 * 在 appScope 的 IO dispatcher 上解析地址，最多等待 5s；超时或出错时返回 null。
 * 拿不到 appScope 时直接调用 getAddressFromLocation。
 */
internal suspend fun geocodeWithTimeout(
    context: android.content.Context,
    location: android.location.Location,
): String? {
    // Without an App-typed application context there is no scope to detach into, so the lookup
    // runs in the caller's coroutine with no 5s limit.
    val appScope = (context.applicationContext as? App)?.appScope ?: return getAddressFromLocation(context, location)
    // 解析在 appScope 中运行，超时只放弃等待，不取消解析本身。
    val deferred = appScope.async(kotlinx.coroutines.Dispatchers.IO) {
        getAddressFromLocation(context, location)
    }
    return try {
        // Timeout is in milliseconds; on expiry this returns null instead of throwing.
        withTimeoutOrNull(5_000) {
            deferred.await()
        }
    } catch (_: Exception) {
        null
    }
}

package com.pribenex.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pribenex.ui.theme.AppColors
import com.pribenex.ui.theme.AppIcons
import com.pribenex.ui.theme.Dimens

// Tappable row that shows the current city, a locating hint, or a prompt to add one.
@Composable
private fun AddressRow(city: String, locating: Boolean, onClick: () -> Unit) {
    // Blank or whitespace-only city counts as missing and shows the add prompt in tertiary
    // colours.
    val has = city.isNotBlank()
    // Outer padding sits outside the clip, so the margin is not tappable; clipping before
    // background and clickable keeps the fill and ripple inside the rounded shape.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.screenHorizontalPadding)
            .clip(MaterialTheme.shapes.medium)
            .background(if (has) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f) else MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            AppIcons.locate, contentDescription = null, modifier = Modifier.size(15.dp),
            tint = if (has) MaterialTheme.colorScheme.primary else AppColors.textTertiary
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = when {
                // Checked before has, so the locating hint replaces a known city; colours still
                // follow has, so the row stays highlighted while locating.
                locating -> "定位中…"
                has -> city
                else -> "添加地址 / 城市"
            },
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
            color = if (has) MaterialTheme.colorScheme.onSurface else AppColors.textTertiary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

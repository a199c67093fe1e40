/*
 * Renders a tappable, single-line chip whose background, text color, icon tint and font weight all
 * switch on one filled flag. The Row stretches to its parent's height and places an optional icon
 * before the label.
 */
package com.pribenex.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pribenex.ui.theme.AppColors
import com.pribenex.ui.theme.Dimens

/**
 * 极简字段胶囊：图标 + 极小文字。
 *
 * @param filled true 表示字段已填（primaryContainer 底 onPrimaryContainer 字）；false 表示空态（surface 底灰字）。
 *
 * 视觉：填满父级高度，水平 padding 10，圆角 8，无阴影。
 */
private val CHIP_CORNER = RoundedCornerShape(8.dp)

@Composable
fun FieldChip(
    icon: ImageVector?,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
) {
    val bg = if (filled) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    val fg = if (filled) MaterialTheme.colorScheme.onPrimaryContainer else AppColors.textSecondary

    // Modifier order matters: clip comes before background and clickable so the fill and the press
    // ripple stay inside the rounded corners, and padding comes last so the 10dp inset still
    // counts as tap area.
    Row(
        modifier = modifier
            .fillMaxHeight()
            .clip(CHIP_CORNER)
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null icon the spacer is skipped too, so the label starts right at the padding.
        if (icon != null) {
            // The tint differs from the label color in both states: primary rather than
            // onPrimaryContainer when filled, and textTertiary rather than textSecondary when
            // empty.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(Dimens.fieldChipIconSize),
                tint = if (filled) MaterialTheme.colorScheme.primary else AppColors.textTertiary,
            )
            Spacer(Modifier.width(3.dp))
        }
        // Because softWrap is false and maxLines is 1, a long label stays on one line and is
        // clipped at the chip's edge.
        Text(
            text = label,
            color = fg,
            fontSize = 12.5.sp,
            fontWeight = if (filled) FontWeight.Medium else FontWeight.Normal,
            softWrap = false,
            maxLines = 1,
        )
    }
}

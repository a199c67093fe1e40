package com.pribenex.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Category groups, each a title beside a wrapping row of selectable chips.
@Composable
fun CategoryGrid(
    customGroups: Map<String, String>,
    knownCategoryNames: Set<String>,
    query: String,                          // 当前输入
    onSelect: (String) -> Unit,
    queryIsSelection: Boolean = false,      // query 为已选中的类别：过滤结果为空时回退显示全部分组
) {
    // The trimmed value drives both the filtering and the chip highlight, so a query with
    // surrounding spaces still marks its chip.
    val q = query.trim()
    // 按输入过滤分组
    var groups = com.pribenex.data.catalog.CategoryCatalog.groupsMatching(
        q, customGroups, knownCategoryNames,
    )
    // 已选中的类别使过滤结果为空时，改按空关键词显示全部分组，避免整区消失
    if (groups.isEmpty() && queryIsSelection && q.isNotEmpty()) {
        // This only runs when q is non-empty, because an empty q already asked for every group and
        // retrying would repeat the same call.
        groups = com.pribenex.data.catalog.CategoryCatalog.groupsMatching(
            "", customGroups, knownCategoryNames,
        )
    }

    // 单列纵向分组（每组：左标题 + 右标签FlowRow）
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (group in groups) {
            // Each group lays out its own Row, so groups do not share a title width. The 42dp
            // minimum lines up the chip columns only while every title fits within it.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // 左：分组标题（含小彩色竖条，标题不换行保持对齐）
                Row(
                    modifier = Modifier.widthIn(min = 42.dp).padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height(13.dp)
                            .background(
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.85f),
                                RoundedCornerShape(2.dp),
                            ),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        group.title,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
                // 右：该分组标签（FlowRow 自动换行）
                FlowRow(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    for (cat in group.items) {
                        // Selection is exact string equality with the trimmed query, so a name
                        // that differs only in case is not highlighted. A name listed in several
                        // groups is highlighted in each of them.
                        val selected = cat == q
                        // clip comes before background and clickable so the fill and the touch
                        // ripple follow the rounded shape. padding comes after clickable, so the
                        // padded area is part of the touch target.
                        Box(
                            modifier = Modifier
                                .clip(MaterialTheme.shapes.small)
                                .background(
                                    if (selected) MaterialTheme.colorScheme.primary
                                    else com.pribenex.ui.theme.AppColors.fill,
                                )
                                .clickable { onSelect(cat) }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // 选中：白字；未选：onSurface 文字
                            Text(
                                cat,
                                color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
                                fontSize = 12.5.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 分类大标题。 */
@Composable
internal fun CategoryHeader(title: String) {
    Text(
        text = title,
        color = com.pribenex.ui.theme.AppColors.textPrimary,
        fontSize = 24.sp,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
    )
}

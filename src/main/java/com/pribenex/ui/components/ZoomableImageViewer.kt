/*
 * Shows a list of image URI strings full-screen in a dialog with a horizontal pager, where each
 * page decodes a downsampled bitmap off the main thread and handles tap, double-tap, pinch, pan
 * and pull-down-to-dismiss gestures. ZoomableImageViewer owns the pager and a shared scale value
 * that only the current page reports through onScaleChange, and pager swiping is enabled only
 * while that value is at most 1. Each page keeps its own scale, pan and dismiss offset in
 * MutableFloatState; the gesture handlers and applyScale write them and the graphicsLayer blocks
 * read them. loadSampledBitmap decodes file and content URIs in two passes, bounds first and then
 * sampled, and returns null on failure so the page keeps its loading text. ViewerChrome draws the
 * close button and page label on top.
 */
package com.pribenex.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pribenex.core.image.ImageSampling
import com.pribenex.core.image.ZoomMath
import com.pribenex.util.AppLog
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 可缩放图片查看器
 *
 * 功能：
 * - 双指捏合缩放
 * - 双指平移
 * - 双击切换缩放
 * - 单击：放大时复位，否则关闭
 * - 多图左右滑（Pager）
 * - 下拉关闭
 *
 * 解码策略：
 * - 按容器尺寸采样解码，避免原图常驻堆
 * - 在 `Dispatchers.IO` 异步解码，UI 通过 `produceState` 读结果，不阻塞主线程
 */
@Composable
fun ZoomableImageViewer(
    images: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit
) {
    // The early return also matters: with no images, lastIndex is -1 and coerceIn(0, -1) below
    // would throw, so the pager is never built and onDismiss runs once after composition.
    if (images.isEmpty()) {
        // 空列表时直接关闭
        LaunchedEffect(Unit) { onDismiss() }
        return
    }
    // Out-of-range start pages are pulled into range, e.g. initialIndex 7 with 3 images opens page
    // 2, and -1 opens page 0.
    val safeInitialIndex = initialIndex.coerceIn(0, images.lastIndex)
    val pagerState = rememberPagerState(
        initialPage = safeInitialIndex,
        pageCount = { images.size }
    )

    // 全局缩放状态（用于控制 Pager 是否可滑动）
    val currentScale = remember { mutableFloatStateOf(1f) }

    // usePlatformDefaultWidth = false lets the black box fill the screen rather than the platform
    // dialog width; onDismissRequest covers system dismiss requests such as back.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black)
        ) {
            // 图片 Pager
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize()
            ) {
                // Constraints are in pixels, the same space as pointer positions, so the decode
                // target, fit size and tap focus math all share one unit.
                val containerWidth = constraints.maxWidth.toFloat()
                val containerHeight = constraints.maxHeight.toFloat()
                // Reading currentScale here recomposes the pager when the current page zooms, so
                // horizontal drags go to the page's pan handler instead of changing page.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    userScrollEnabled = currentScale.floatValue <= 1f
                ) { page ->
                    ZoomableImagePage(
                        uriString = images[page],
                        containerWidth = containerWidth,
                        containerHeight = containerHeight,
                        isCurrentPage = page == pagerState.currentPage,
                        onScaleChange = { currentScale.floatValue = it },
                        onDismiss = onDismiss
                    )
                }
            }
            // 顶部栏与页码
            ViewerChrome(
                pageLabel = if (images.size > 1) "${pagerState.currentPage + 1} / ${images.size}" else null,
                onDismiss = onDismiss
            )
        }
    }
}

/**
 * 查看器的顶部栏与页码 —— 纯展示、无状态。
 *
 * @param pageLabel 多图时显示的 "1 / N" 字符串；单图传 null
 * @param onDismiss 关闭查看器
 */
@Composable
fun ViewerChrome(pageLabel: String?, onDismiss: () -> Unit) {
    // Semi-transparent backing keeps white text readable over bright images.
    val scrim = Color.Black.copy(alpha = 0.45f)
    Box(modifier = Modifier.fillMaxSize()) {
        // 顶部关闭按钮
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
                .clip(MaterialTheme.shapes.small)
                .background(scrim)
        ) {
            // The test tag lets UI tests find and click the close button.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag(ZoomableImageViewerTags.CLOSE)
            ) {
                Text(text = "关闭", color = Color.White)
            }
        }

        // 顶部页码指示器
        if (pageLabel != null) {
            // pageLabel is only non-null for more than one image, so a single image shows no
            // counter.
            Text(
                text = pageLabel,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 20.dp)
                    .clip(MaterialTheme.shapes.small)
                    .background(scrim)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * 单个可缩放图片页
 * @param uriString 图片 Uri 字符串
 * @param containerWidth 容器宽度
 * @param containerHeight 容器高度
 * @param isCurrentPage 是否为当前页（用于上报缩放以及离开时重置缩放状态）
 * @param onScaleChange 缩放变化通知父级（用于锁定 HorizontalPager 滚动）
 * @param onDismiss 下拉/单击关闭查看器
 */
@Composable
internal fun ZoomableImagePage(
    uriString: String,
    containerWidth: Float,
    containerHeight: Float,
    isCurrentPage: Boolean,
    onScaleChange: (Float) -> Unit,
    onDismiss: () -> Unit
) {
    // These states are remembered per page without keys, so they live as long as the page is
    // composed and are cleared by the effect at the end when the page stops being current.
    val context = LocalContext.current
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    val dismissOffset = remember { mutableFloatStateOf(0f) }

    // 目标解码尺寸：由容器尺寸（至少 1px）经 ImageSampling 计算
    val targetLongSide = remember(
        containerWidth,
        containerHeight
    ) {
        // Before layout the container can measure 0 pixels; coerceAtLeast(1) keeps ImageSampling
        // from receiving zero sizes.
        ImageSampling.targetLongSide(
            containerWidth.toInt().coerceAtLeast(1),
            containerHeight.toInt().coerceAtLeast(1)
        )
    }

    // 异步采样解码：IO 线程 → UI 线程 state。解码失败 → null，UI 显示占位
    val bitmap by produceState<Bitmap?>(
        initialValue = null,
        key1 = uriString,
        key2 = targetLongSide
    ) {
        // produceState restarts when the URI or target size changes; the value stays null until
        // the IO decode returns, and stays null on failure, so the placeholder text remains.
        value = withContext(Dispatchers.IO) {
            loadSampledBitmap(uriString, targetLongSide, context)
        }
    }

    // 当缩放变化时通知父级
    LaunchedEffect(scale.floatValue, isCurrentPage) {
        // Only the current page reports, so neighbour pages composed by the pager cannot overwrite
        // the shared scale; keying on isCurrentPage also reports the new page's scale right after
        // a swipe.
        if (isCurrentPage) {
            onScaleChange(scale.floatValue)
        }
    }

    // 计算图片尺寸（ContentScale.Fit 后的实际渲染尺寸）
    val displayWidth: Float
    val displayHeight: Float
    if (bitmap != null) {
        // bitmap is a delegated property, so Kotlin cannot smart-cast it and the non-null
        // assertions are needed even inside the null check.
        val (dw, dh) = ZoomMath.fitSize(containerWidth, containerHeight, bitmap!!.width.toFloat(), bitmap!!.height.toFloat())
        displayWidth = dw
        displayHeight = dh
    } else {
        // Until a bitmap exists the gesture code still runs, with zero display sizes passed to the
        // pan limits.
        displayWidth = 0f
        displayHeight = 0f
    }

    // Both pointerInput blocks are keyed on the container and display sizes because their lambdas
    // capture those values; when the decode finishes and the display size changes, the gesture
    // coroutines restart with the new numbers.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag(ZoomableImageViewerTags.PAGE)
            .semantics { stateDescription = zoomDescription(scale.floatValue) }
            // 下拉关闭：按拖拽位移整体平移
            .graphicsLayer {
                // dismissOffset is kept at or above 0, so the whole page only ever slides downward
                // during a pull-to-dismiss.
                translationY = dismissOffset.floatValue
            }
            .pointerInput(containerWidth, containerHeight, displayWidth, displayHeight) {
                // Tap focus is made relative to the container centre, matching the centre
                // transform origin of graphicsLayer; e.g. a double tap at (300, 800) in a 1080 by
                // 2400 container gives fx = -240, fy = -400. onTap uses 1.001 so float noise
                // around 1x still counts as unzoomed.
                detectTapGestures(
                    onDoubleTap = { tapOffset ->
                        val fx = tapOffset.x - containerWidth / 2f
                        val fy = tapOffset.y - containerHeight / 2f
                        val nextScale = ZoomMath.doubleTapTarget(scale.floatValue)
                        applyScale(
                            scale, offsetX, offsetY, containerWidth, displayWidth,
                            containerHeight, displayHeight,
                            nextScale, fx, fy
                        )
                    },
                    onTap = {
                        if (scale.floatValue > 1.001f) {
                            // 放大状态下单击 → 重置到 1x
                            scale.floatValue = 1f
                            offsetX.floatValue = 0f
                            offsetY.floatValue = 0f
                            dismissOffset.floatValue = 0f
                        } else {
                            // 1x 状态下单击 → 关闭查看器
                            onDismiss()
                        }
                    }
                )
            }
            .pointerInput(containerWidth, containerHeight, displayWidth, displayHeight) {
                // The threshold is computed once per restart of this block, from the container
                // height it was keyed on.
                val dismissThreshold = ZoomMath.dismissThreshold(containerHeight)
                awaitEachGesture {
                    // requireUnconsumed = false lets this loop start even when the tap detector
                    // above has already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val zoomChange = event.calculateZoom()
                        val panChange = event.calculatePan()
                        val multiTouch = event.changes.count { it.pressed } > 1
                        // Two pressed fingers or an already zoomed image go to zoom and pan;
                        // otherwise a drag that is mostly vertical, or any drag once dismissOffset
                        // is non-zero, drives pull-to-dismiss, and a horizontal drag at 1x is left
                        // unconsumed for the pager.
                        if (multiTouch || scale.floatValue > 1f) {
                            // 捏合缩放与平移
                            if (zoomChange != 1f) {
                                // The centroid of all pointers becomes the zoom focus, converted
                                // to centre-relative coordinates like the double-tap path.
                                val centroid = event.calculateCentroid()
                                applyScale(
                                    scale, offsetX, offsetY, containerWidth, displayWidth,
                                    containerHeight, displayHeight,
                                    scale.floatValue * zoomChange,
                                    centroid.x - containerWidth / 2f,
                                    centroid.y - containerHeight / 2f
                                )
                            }
                            // Panning only applies while zoomed, and each axis is clamped to the
                            // limit for the current scale so the image cannot be dragged
                            // arbitrarily far.
                            if (scale.floatValue > 1f) {
                                offsetX.floatValue = ZoomMath.clampPan(
                                    offsetX.floatValue + panChange.x,
                                    maxPanX(containerWidth, displayWidth, scale.floatValue)
                                )
                                offsetY.floatValue = ZoomMath.clampPan(
                                    offsetY.floatValue + panChange.y,
                                    maxPanY(containerHeight, displayHeight, scale.floatValue)
                                )
                            }
                            // Consuming moved changes keeps the pager from also scrolling during a
                            // pinch or zoomed pan.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        } else if (dismissOffset.floatValue != 0f || abs(panChange.y) > abs(panChange.x)) {
                            // 1x 时垂直拖拽：下拉关闭
                            dismissOffset.floatValue = (dismissOffset.floatValue + panChange.y).coerceAtLeast(0f)
                            // Consumed for the same reason; because dismissOffset is non-zero
                            // after the first vertical step, later horizontal movement in the same
                            // gesture stays in dismiss mode.
                            event.changes.forEach { if (it.positionChanged()) it.consume() }
                        }
                    } while (event.changes.any { it.pressed })

                    // Runs once all fingers lift: a pull past the threshold closes the viewer,
                    // anything shorter snaps the page back to offset 0.
                    if (dismissOffset.floatValue > dismissThreshold) {
                        onDismiss()
                    } else {
                        dismissOffset.floatValue = 0f
                    }
                }
            }
    ) {
        // 图片（变换层）
        if (bitmap != null) {
            // graphicsLayer scales around the centre by default, which is why every focus value
            // above is measured from the container centre.
            Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale.floatValue,
                        scaleY = scale.floatValue,
                        translationX = offsetX.floatValue,
                        translationY = offsetY.floatValue
                    )
            )
        }

        // 加载占位（尚未得到位图时显示）
        if (bitmap == null && displayWidth <= 0f) {
            // Shown while no bitmap is available, which includes a failed decode, since failures
            // also leave the state at null.
            Text(
                text = "图片加载中…",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(16.dp)
            )
        }
    }

    // 离开当前页时重置缩放、平移与下拉位移
    LaunchedEffect(isCurrentPage) {
        // Resetting on leave means a page the user returns to starts at 1x, and the pager is never
        // left locked by a page that is off screen.
        if (!isCurrentPage) {
            scale.floatValue = 1f
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
            dismissOffset.floatValue = 0f
        }
    }
}

// ── 缩放与平移工具 ──

internal fun maxPanX(
    containerWidth: Float,
    displayWidth: Float,
    s: Float
): Float
    = ZoomMath.maxPan(containerWidth, displayWidth, s)

/**
 * Same limit as maxPanX, applied to the vertical axis with the container and display heights.
 */
internal fun maxPanY(
    containerHeight: Float,
    displayHeight: Float,
    s: Float
): Float
    = ZoomMath.maxPan(containerHeight, displayHeight, s)

internal fun applyScale(
    scale: MutableFloatState,
    panX: MutableFloatState,
    panY: MutableFloatState,
    containerWidth: Float,
    displayWidth: Float,
    containerHeight: Float,
    displayHeight: Float,
    targetScale: Float,
    focusX: Float,
    focusY: Float
) {
    // The new pan is derived from the focus point, the old scale read before it is overwritten
    // below, the new scale and the old pan, so the write order here matters.
    val newScale = ZoomMath.clampScale(targetScale)
    val (adjPanX, adjPanY) = ZoomMath.panAfterScale(
        focusX, focusY, scale.floatValue, newScale, panX.floatValue, panY.floatValue
    )
    // At or below 1x both pan values are forced to 0; above 1x they are clamped to the limits for
    // the new scale, not the old one.
    scale.floatValue = newScale
    panX.floatValue = if (newScale <= 1f) 0f else ZoomMath.clampPan(adjPanX, maxPanX(containerWidth, displayWidth, newScale))
    panY.floatValue = if (newScale <= 1f) 0f else ZoomMath.clampPan(adjPanY, maxPanY(containerHeight, displayHeight, newScale))
}

// ── 图片解码辅助 ──

/**
 * 加载 Uri 指定的图片并按 [targetLongSide] 采样解码，返回 Bitmap（失败返回 null）
 *
 * 实现要点：
 * 1. 先用 `inJustDecodeBounds` 读出原尺寸，不真实分配像素
 * 2. 用 [ImageSampling.calculateInSampleSize] 算出 inSampleSize 再解码
 *
 * 失败场景（IO 异常 / OOM / Uri 无效）统一返回 null，调用方据此显示占位而非崩溃
 */
fun loadSampledBitmap(
    uriString: String,
    targetLongSide: Int,
    context: Context
): Bitmap? {
    // The single try covers URI parsing, file and stream access and both decode passes, so any
    // failure in them returns null.
    return try {
        val uri = Uri.parse(uriString)
        when (uri.scheme) {
            "file" -> {
                // A file URI without a path, or pointing at a missing file, yields null without
                // attempting a decode.
                val path = uri.path ?: return null
                val file = File(path)
                if (!file.exists()) return null

                // pass 1：只读 bounds，零像素分配
                val bounds = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills
                // outWidth and outHeight in bounds.
                BitmapFactory.decodeFile(file.absolutePath, bounds)

                val opts = BitmapFactory.Options().apply {
                    // The same target is passed for both width and height, so the long side limit
                    // applies whichever way the image is oriented.
                    inSampleSize = ImageSampling.calculateInSampleSize(
                        bounds.outWidth,
                        bounds.outHeight,
                        targetLongSide,
                        targetLongSide
                    )
                }
                // pass 2：按 inSampleSize 采样解码
                BitmapFactory.decodeFile(file.absolutePath, opts)
            }
            "content" -> {
                // A content stream cannot be rewound after the bounds pass, so the URI is opened a
                // second time for the real decode.
                val resolver = context.contentResolver

                // pass 1：只读 bounds
                val bounds = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // If the resolver returns no stream, the bounds pass is skipped and the sample
                // size is computed from unfilled bounds.
                resolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, bounds)
                }
                val sample = ImageSampling.calculateInSampleSize(
                    bounds.outWidth,
                    bounds.outHeight,
                    targetLongSide,
                    targetLongSide
                )

                // pass 2：重新打开流 + 采样解码
                val opts = BitmapFactory.Options().apply {
                    inSampleSize = sample
                }
                // use closes the stream after decoding and passes the decoded bitmap or null out
                // as the function result.
                resolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, opts)
                }
            }
            else -> null
        }
    } catch (e: OutOfMemoryError) {
        // OOM → 返回 null 让调用方显示占位，而不是 app 崩溃
        AppLog.e(
            "ImageViewer", "解码图片 OOM（target=$targetLongSide）", e
        )
        // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be turned
        // into null instead of crashing.
        null
    } catch (e: Exception) {
        AppLog.w(
            "ImageViewer", "解码图片失败: ${e.message}"
        )
        // Other failures, such as a missing permission or an unreadable stream, are logged as
        // warnings and also yield null.
        null
    }
}

/**
 * 将当前缩放倍率格式化为无障碍播报文案
 */
fun zoomDescription(scale: Float): String {
    // The 1.001 cutoff matches the single-tap check; above it, e.g. 2.5 gives "已放大 2.5 倍", and
    // String.format uses the default locale for the decimal separator.
    return if (scale <= 1.001f) "适应屏幕"
    else "已放大 ${String.format("%.1f", scale)} 倍"
}

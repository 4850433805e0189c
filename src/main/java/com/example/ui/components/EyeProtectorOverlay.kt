/*
 * Wraps composable content in a Box that draws a warm light over it while eye protection is
 * enabled. The host collects the enabled flag, refreshes the preference on the IO dispatcher, and
 * samples the minute of day every 30 seconds. Together these pick the light through
 * EyeProtectorEngine.lightAt. Composition locals pass the flag and a painted marker down, so a
 * nested host still provides the flag but never draws a second overlay.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import com.example.util.EyeProtectorEngine
import com.example.util.EyeProtectorPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 当前时刻（一天中的分钟数）的刷新间隔。
private const val MOMENT_REFRESH_MS = 30_000L

/**
 * Carries the collected enabled flag to descendants of a host. It is false outside any host.
 */
val LocalEyeProtectorEnabled = compositionLocalOf { false }

/**
 * 当前视树是否已由外层宿主铺过护眼层。
 */
val LocalEyeProtectorPainted = compositionLocalOf { false }

/**
 * 护眼主题的集中承载层：按当前时刻在内容之上叠加暖光；
 * 外层宿主已铺过时不再重复绘制。
 */
@Composable
fun EyeProtectorHost(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // This is read before the provider below sets it to true, so it reflects only outer hosts.
    val alreadyPainted = LocalEyeProtectorPainted.current
    val enabled by EyeProtectorPreference.enabled.collectAsState()
    // 在 IO 线程刷新护眼偏好。
    LaunchedEffect(context) {
        withContext(Dispatchers.IO) { EyeProtectorPreference.refresh(context) }
    }

    // Seeding with the current minute lets the first frame pick the right light before the polling
    // loop runs.
    val initialMoment = remember { EyeProtectorEngine.currentMinuteOfDay() }
    // The loop runs until the host leaves composition, which cancels the delay.
    val minuteOfDay by produceState(initialValue = initialMoment) {
        while (true) {
            value = EyeProtectorEngine.currentMinuteOfDay()
            delay(MOMENT_REFRESH_MS)
        }
    }
    // 关闭时不生成暖光。
    val light = remember(enabled, minuteOfDay) {
        if (enabled) EyeProtectorEngine.lightAt(minuteOfDay) else null
    }

    val density = LocalDensity.current
    // Top and bottom insets are in pixels. They are used only to centre the light vertically.
    val insets = EdgeToEdgeInsets.content
    val top = insets.getTop(density)
    val bottom = insets.getBottom(density)

    CompositionLocalProvider(
        LocalEyeProtectorEnabled provides enabled,
        LocalEyeProtectorPainted provides true,
    ) {
        // drawWithCache：笔刷只在尺寸或依赖变化时重建。
        Box(
            modifier = Modifier.drawWithCache {
                val brush =
                    light?.let {
                        // This centres the light between the insets. For example, height 2000, top
                        // 100 and bottom 200 give (100 + 1800) / 2 = 950.
                        val cy = (top + (size.height - bottom)) / 2f
                        tronWarmComfortLight(
                            warm = Color(it.red, it.green, it.blue),
                            strength = it.intensity,
                            center = Offset(size.width / 2f, cy),
                            radius = maxOf(size.width, size.height) * 0.85f,
                        )
                    }
                // Content is drawn first, so the rectangle covers it.
                onDrawWithContent {
                    drawContent()
                    // 外层宿主已铺底时不再重复绘制。
                    if (brush != null && !alreadyPainted) drawRect(brush = brush)
                }
            },
        ) { content() }
    }
}

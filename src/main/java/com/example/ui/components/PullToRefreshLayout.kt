/*
 * Turns a drag past the top of a nested scrollable into a pull distance, shifts the content down
 * by part of it, shows a pill that reads "Pull", "Release" or "Syncing", and calls onRefresh when
 * the gesture ends past the threshold. A nested scroll connection on the outer Box shrinks
 * pullDistance on upward drags before the child scrolls, and grows it from downward drags the
 * child leaves over. It settles the distance when the gesture ends. pullDistance is shared state
 * read by the content offset, the pill's visibility and the icon's rotation and tint, and the
 * LaunchedEffect clears it once the caller sets isRefreshing back to false.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronLabelFontFamily
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronTextBody

@Composable
fun PullToRefreshLayout(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    refreshThreshold: Dp = 52.dp,
    content: @Composable BoxScope.() -> Unit
) {
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // All pull math is in pixels, so the Dp threshold is converted once per composition; at
    // density 3 the 52.dp default gives 156px.
    val thresholdPx = with(density) { refreshThreshold.toPx() }
    // Caps how far the indicator can be dragged: 1.8 times the threshold, so 280.8px for a 156px
    // threshold.
    val maxPullDistance = thresholdPx * 1.8f

    // Holds the pull in pixels, kept between 0 and maxPullDistance by the scroll callbacks.
    var pullDistance by remember { mutableFloatStateOf(0f) }
    // Tracks whether the threshold-crossing haptic has already been fired for this pull,
    // so repeated onPostScroll events don't re-trigger it every frame while dragging.
    var thresholdHapticFired by remember { mutableStateOf(false) }

    // Keyed on isRefreshing, so it runs whenever the flag changes. When refreshing ends, it drops
    // a pull left in place by the fling handlers and re-arms the haptic.
    LaunchedEffect(isRefreshing) {
        if (!isRefreshing && pullDistance > 0f) {
            pullDistance = 0f
            thresholdHapticFired = false
        }
    }

    // Rebuilt whenever isRefreshing changes, so the callbacks read the current flag rather than
    // the value from when they were first created.
    val nestedScrollConnection = remember(isRefreshing) {
        object : NestedScrollConnection {

            /**
             * Receives upward scrolls (finger moving up) before the child sees them.
             * While the indicator is pulled down, the upward delta first shrinks the
             * pull distance, so the list only scrolls once the pull is fully retracted.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (source == NestedScrollSource.UserInput && available.y < 0 && pullDistance > 0f) {
                    // Takes back at most the current pull. With pullDistance 30 and available.y
                    // -50, consumedDelta is -30, the pull becomes 0 and the child still receives
                    // the remaining -20.
                    val consumedDelta = available.y.coerceAtLeast(-pullDistance)
                    pullDistance = (pullDistance + consumedDelta).coerceAtLeast(0f)
                    return Offset(0f, consumedDelta)
                }
                return Offset.Zero
            }

            /**
             * Receives downward scrolls (finger moving down). This fires once the child
             * has consumed all possible scroll and still has remaining delta,
             * meaning the list is already at the very top and cannot scroll further.
             */
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // Growth is blocked while refreshing, so a new pull cannot start until the caller
                // clears the flag.
                if (available.y > 0 && source == NestedScrollSource.UserInput && !isRefreshing) {
                    // available.y > 0 means residual downward delta after the list is at its top.
                    val newPull = (pullDistance + available.y * 0.75f)
                        .coerceIn(0f, maxPullDistance)
                    // Reports only the damped amount actually added. From 100px with available.y
                    // 40, newPull is 130, so 30 is consumed and 10 is left to the parent. At the
                    // cap the consumed amount drops to 0.
                    val consumedDelta = newPull - pullDistance
                    pullDistance = newPull

                    // Fire the confirmation haptic once per pull when the threshold is reached.
                    if (pullDistance >= thresholdPx && !thresholdHapticFired) {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        thresholdHapticFired = true
                    } else if (pullDistance < thresholdPx) {
                        // Reset the one-shot guard if the user pulls back below threshold
                        // before releasing, so a second crossing will fire the haptic again.
                        thresholdHapticFired = false
                    }

                    // Returning the consumed part lets an outer nested scroll parent see only what
                    // the indicator did not take.
                    return Offset(0f, consumedDelta)
                }
                return Offset.Zero
            }

            /**
             * Runs when the finger lifts. A pull at or past the threshold triggers onRefresh and
             * parks the indicator at three quarters of the threshold, for example 117px of 156.
             * Any shorter pull collapses to 0.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (pullDistance >= thresholdPx && !isRefreshing) {
                    onRefresh()
                    pullDistance = thresholdPx * 0.75f
                } else {
                    pullDistance = 0f
                }
                // Re-arms the one-shot haptic, so the next gesture fires it again when it crosses
                // the threshold.
                thresholdHapticFired = false
                return Velocity.Zero
            }

            /**
             * Applies the same rule after the child has flung. It runs after onPreFling, so it
             * sees the distance that onPreFling left behind, and keeps a pull parked there.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                if (pullDistance >= thresholdPx && !isRefreshing) {
                    onRefresh()
                    pullDistance = thresholdPx * 0.75f
                } else if (pullDistance != thresholdPx * 0.75f) {
                    pullDistance = 0f
                }
                thresholdHapticFired = false
                return Velocity.Zero
            }
        }
    }

    // The nestedScroll modifier must wrap the content so that scroll deltas from the child's
    // scrollables reach the connection above.
    Box(
        modifier = modifier
            .fillMaxSize()
            .nestedScroll(nestedScrollConnection)
    ) {
        // Content shifts 40% of the pull distance
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Set inside graphicsLayer, so the offset changes in the draw phase without
                    // re-laying out the content. A 156px pull moves the content 62.4px.
                    translationY = pullDistance * 0.4f
                }
        ) {
            content()
        }

        // Animated pill indicator overlay
        AnimatedVisibility(
            visible = pullDistance > 10f || isRefreshing,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 10.dp),
            enter = fadeIn() + slideInVertically { -it },
            exit = fadeOut() + slideOutVertically { -it }
        ) {
            // Picks between the themed cut shape with its plate modifier and the plain pill on a
            // surface background. The same check also selects colours and font family below.
            val tron = WhoCallerThemeStyle.isTron()
            val pillShape: Shape = if (tron) TronCutShape(12.dp) else AppShape.pill
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .shadow(6.dp, pillShape)
                    .clip(pillShape)
                    .then(
                        if (tron) {
                            Modifier.tronRadiantPlate(12.dp, TronSurface, TronGold, TronGoldBright)
                        } else {
                            Modifier.background(MaterialTheme.colorScheme.surface, pillShape)
                        }
                    )
            ) {
                Row(
                    modifier = Modifier.padding(
                        horizontal = 14.dp,
                        vertical = 7.dp
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // While refreshing, the spinner replaces the rotating icon whatever the pull
                    // distance, and the pill stays shown even when the pull is 0.
                    if (isRefreshing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(15.dp),
                            color = if (tron) TronGold else MaterialTheme.colorScheme.primary,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Syncing with Cloud...",
                            color = if (tron) TronGoldBright
                                    else MaterialTheme.colorScheme.primary,
                            fontSize = AppTokens.Type.labelMd,
                            fontWeight = FontWeight.Bold,
                            fontFamily = if (tron) TronLabelFontFamily else null
                        )
                    } else {
                        // Maps progress toward the threshold onto one full turn. A 78px pull of
                        // 156px gives 0.5, so 180 degrees, and any pull past the threshold stays
                        // at 360.
                        val rotation = (pullDistance / thresholdPx).coerceIn(0f, 1f) * 360f
                        TronIcon(
                            icon = Icons.Default.Refresh,
                            contentDescription = "Pull to refresh",
                            modifier = Modifier
                                .size(AppTokens.Icon.sm)
                                .rotate(rotation),
                            tint = if (pullDistance >= thresholdPx) {
                                // The icon and label switch to the accent colour exactly when
                                // releasing would trigger a refresh, matching the point where the
                                // haptic fires.
                                if (tron) TronGold else MaterialTheme.colorScheme.primary
                            } else {
                                if (tron) TronTextBody else MaterialTheme.colorScheme.onSurfaceVariant
                            }
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The label changes at the same pullDistance >= thresholdPx test that the
                        // fling handlers use, so "Release to refresh" appears only when release
                        // will call onRefresh.
                        Text(
                            text = if (pullDistance >= thresholdPx) {
                                "Release to refresh"
                            } else {
                                "Pull to refresh"
                            },
                            color = if (pullDistance >= thresholdPx) {
                                if (tron) TronGoldBright else MaterialTheme.colorScheme.primary
                            } else {
                                if (tron) TronTextBody else MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            fontSize = AppTokens.Type.labelMd,
                            fontFamily = if (tron) TronLabelFontFamily else null,
                            fontWeight = if (pullDistance >= thresholdPx)
                                FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

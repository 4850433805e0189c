/*
 * Draws the top bar of the AI prompt gallery screen, with a back button, a title block and a
 * refresh button in one row. The title block holds the title, a LIVE/OFFLINE status chip and a
 * fixed subtitle. All state comes in as parameters, and both taps are passed straight to the
 * caller's callbacks. isActive switches the whole bar between themed neon styling and plain
 * Material styling. isLive picks the status text and colours, and isRefreshing swaps the refresh
 * icon for a spinner.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.TronPulseIndicator
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.fluid

/**
 * Stateless: the caller owns every flag and callback, so the bar redraws only when new values are
 * passed in. accentColor tints both buttons, the spinner and the plain title. subtitleColor is
 * used only for the subtitle line.
 */
@Composable
private fun AiPhotoPromptsTitleBar(
    onBack: () -> Unit, onRefresh: () -> Unit, accentColor: Color,
    isActive: Boolean, isLive: Boolean, subtitleColor: Color, isRefreshing: Boolean
) {
    // Pads the top by the status bar and the left and right sides by the navigation bar, so the
    // buttons are not drawn under system bars in landscape or edge-to-edge layouts.
    Column(
        Modifier.fillMaxWidth()
            .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal))
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
        ) {
            IconButton(
                onClick = onBack
            ) { TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = accentColor) }
            // weight(1f) gives the text column all the width left after the two fixed-size
            // buttons. This keeps the refresh button pinned to the right edge however long the
            // text is.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // In active mode the title is drawn with TronNeonText in gold tones. Otherwise it
                // is plain bold text in accentColor, kept to one line with an ellipsis. Both use
                // the same fluid(17.sp) size.
                if (isActive) {
                    TronNeonText(
                        "AI Prompt Gallery",
                        Modifier.fillMaxWidth(),
                        TronGold,
                        TronGoldBright,
                        MaterialTheme.typography.titleLarge.copy(
                            fontSize = fluid(17.sp),
                            fontWeight = FontWeight.Bold
                        ),
                        11.dp
                    )
                } else {
                    Text(
                        "AI Prompt Gallery",
                        color = accentColor,
                        fontSize = fluid(17.sp),
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                Spacer(Modifier.height(3.dp))
                // In active mode the chip background is a translucent surface variant, the same
                // whether live or offline. In plain mode it is the status colour at 15% alpha, so
                // the chip tint matches its dot and label.
                val chipBg = if (isActive) {
                    TronSurfaceVariant.copy(alpha = 0.55f)
                } else {
                    if (isLive) Color(0xFF10B981).copy(alpha = 0.15f) else Color(0xFFF59E0B).copy(
                        alpha = 0.15f
                    )
                }
                Surface(
                    shape = AppShape.chip,
                    color = chipBg
                ) {
                    Row(
                        Modifier.padding(horizontal = 7.dp, vertical = 2.5.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                    ) {
                        // Active mode shows a 7dp pulsing dot, gold when live and red when
                        // offline. Plain mode shows a static 6dp circle in the fixed live or
                        // offline colour.
                        if (isActive) {
                            TronPulseIndicator(
                                Modifier.size(7.dp),
                                if (isLive) TronGold else TronRed
                            )
                        } else {
                            Box(
                                Modifier.size(6.dp).clip(CircleShape)
                                    .background(if (isLive) Color(0xFF10B981) else Color(0xFFF59E0B))
                            )
                        }
                        Spacer(Modifier.width(4.dp))
                        // Only two states exist, so any value of isLive other than true shows
                        // OFFLINE.
                        val txt = if (isLive) "LIVE" else "OFFLINE"
                        Text(
                            txt,
                            color = if (isActive) {
                                if (isLive) TronGold else TronRed
                            } else {
                                if (isLive) Color(0xFF10B981) else Color(0xFFF59E0B)
                            },
                            fontSize = AppTokens.Type.micro,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
                Spacer(Modifier.height(3.dp))
                Text(
                    "Ready to copy and use",
                    color = subtitleColor,
                    fontSize = AppTokens.Type.labelMd,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            IconButton(
                onClick = onRefresh
            ) {
                // While refreshing, an 18dp spinner with a 2dp stroke takes the icon's place
                // inside the same IconButton. The onClick stays attached to onRefresh in both
                // states.
                if (isRefreshing) CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = accentColor,
                    strokeWidth = 2.dp
                )
                else TronIcon(
                    Icons.Default.Refresh,
                    "Get the newest prompts",
                    tint = accentColor
                )
            }
        }
    }
}

/*
 * Renders the daily compliance card as a Compose column: a header, the percentage in large type, a
 * status badge, a progress bar, a streak line and a reset button. All figures come from the
 * caller, and the function derives only labels and colors from percent and the neonEnabled switch.
 * That switch chooses between Tron theme colors and a fixed palette. State arrives as State and
 * MutableState holders read through helper functions. The only outward effect is the reset button
 * setting resetPending to true, so any real reset is left to whoever observes that flag.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronTextBody
import com.example.ui.theme.TronTextSecondary

// Card body of the daily compliance dashboard: header, percentage, status badge,
// progress bar, streak counter and reset control.
// Helpers used here and declared elsewhere in this file:
//   private fun dailyStreakDays(state: MutableIntState): Int
//   private fun setResetPending(state: MutableState<Boolean>, value: Boolean)
//   private fun progressFraction(state: State<Float>): Float
@Composable
private fun ColumnScope.DailyComplianceDashboard(
    compliantCount: Int,
    totalCount: Int,
    percent: Int,
    progress: State<Float>,
    streakState: MutableIntState,
    resetPending: MutableState<Boolean>,
    neonEnabled: Boolean
) {
    // Fixed palette for the non-neon look. The status badge uses these tiers even in neon mode,
    // because its colors never consult neonEnabled.
    val labelTxtGood = Color(0xFF10B981)
    val labelTxtMid = Color(0xFF38BDF8)
    val labelTxtWarn = Color(0xFFFBBF24)
    val labelTxtBad = Color(0xFFEF4444)
    val sub = Color(0xFF94A3B8)

    // The outer column pads the whole card by 18dp. The inner column keeps the header and the
    // percentage together with only 2dp between them.
    Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // ── Header: label + small badge ──
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both branches show the same label; neon mode adds a gold glow with an 8dp effect
                // radius, while plain mode uses the muted sub color.
                if (neonEnabled) {
                    TronNeonText(
                        text = "Daily Compliance",
                        color = TronGold,
                        glowColor = TronGoldBright,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        ),
                        effectRadius = 8.dp
                    )
                } else {
                    Text(
                        text = "Daily Compliance",
                        color = sub,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text("📊", fontSize = 13.sp)
            }

            Spacer(Modifier.height(2.dp))

            // ── Huge compliance percentage ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom
            ) {
                // In neon mode the number is always TronGold. Otherwise the cutoffs are 80 and 50,
                // so 85 is labelTxtGood, 60 is labelTxtMid and 40 is labelTxtWarn. These cutoffs
                // differ from the badge's 75 and 50: at 60 this text is labelTxtMid while the
                // badge shows labelTxtWarn.
                Text(
                    "${percent}%",
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 32.sp,
                    color = if (neonEnabled) TronGold else when {
                        percent >= 80 -> labelTxtGood
                        percent >= 50 -> labelTxtMid
                        else -> labelTxtWarn
                    }
                )
                // weight(1f) gives the caption the rest of the row, so the percentage keeps its
                // natural width. The 5dp bottom padding lifts the smaller text toward the
                // bottom-aligned large number.
                Text(
                    text = " Compliant Today",
                    color = if (neonEnabled) TronTextBody else Color(0xFFCBD5E1),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 4.dp, bottom = 5.dp)
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // ── Status badges row ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // Only exactly 100 earns the Perfect label. A value above 100 falls to High Compliance
            // and a negative one to Needs Action, because the checks run top to bottom.
            val statusLabel = when {
                percent == 100 -> "🏆 100% Perfect"
                percent >= 75 -> "⭐ High Compliance"
                percent >= 50 -> "⚡ In Progress"
                else -> "⚠️ Needs Action"
            }
            // The color tiers mirror the label tiers one for one, so each badge text always pairs
            // with its own color.
            val statusColor = when {
                percent == 100 -> labelTxtGood
                percent >= 75 -> labelTxtMid
                percent >= 50 -> labelTxtWarn
                else -> labelTxtBad
            }
            // The badge fill is the status color at 18% alpha, so the label text and its
            // background are always the same hue.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = statusColor.copy(alpha = 0.18f)
            ) {
                Text(
                    text = statusLabel,
                    color = statusColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                )
            }
        }

        // The bar below receives a lambda rather than a value, so progressFraction(progress) is
        // evaluated inside the indicator each time it asks for progress, not once here.
        Spacer(Modifier.height(14.dp))

        // ── Large progress bar ──
        LinearProgressIndicator(
            progress = { progressFraction(progress) },
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(5.dp)),
            color = if (neonEnabled) TronGold else when {
                // The bar uses the same 80 and 50 cutoffs as the percentage text, so the number
                // and the bar always share a color. The 5dp corner clip is half the 10dp height,
                // which fully rounds the ends.
                percent >= 80 -> labelTxtGood
                percent >= 50 -> labelTxtMid
                else -> labelTxtWarn
            },
            trackColor = if (neonEnabled) TronSurfaceVariant else Color(0xFF1E293B)
        )

        Spacer(Modifier.height(14.dp))

        // ── Streak counter + reset button ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Giving this inner row weight(1f) lets it absorb the spare width, which pins the
            // reset button to the trailing edge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1f)
            ) {
                Text("🔥", fontSize = 18.sp)
                Spacer(Modifier.width(6.dp))
                // The streak count is read through dailyStreakDays in both branches, so the number
                // is the same whichever look is active.
                if (neonEnabled) {
                    TronNeonText(
                        text = "${dailyStreakDays(streakState)} Day Streak",
                        color = TronGold,
                        glowColor = TronGoldBright,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        effectRadius = 8.dp
                    )
                } else {
                    Text(
                        text = "${dailyStreakDays(streakState)} Day Streak",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The counts are shown exactly as passed and are never checked against percent.
                // Keeping them consistent with each other is left to the caller.
                Text(
                    text = "•  $compliantCount of $totalCount Conquered",
                    color = if (neonEnabled) TronTextSecondary else sub,
                    fontSize = 12.sp
                )
            }

            // Reset button
            IconButton(
                onClick = { setResetPending(resetPending, true) },
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (neonEnabled) TronSurfaceVariant else Color(0xFF1E293B))
            ) {
                // The 16dp glyph sits inside a 48dp button. In the modifier chain above, the clip
                // comes before background, so the fill is drawn as a circle. A tap only calls
                // setResetPending with true, and the streak and counts shown here change only when
                // the caller supplies new values.
                TronIcon(
                    glyph = Icons.Filled.Refresh,
                    contentDescription = "Reset Today",
                    modifier = Modifier.size(16.dp),
                    tint = if (neonEnabled) TronGold else sub
                )
            }
        }
    }
}

/*
 * Renders the body of one spam caller's card as a single row. The row holds a warning badge, a
 * weighted text column (name, a phone and category line, and a rating chip) and a trailing action
 * that passes the caller back through onCallerClick. Every element branches on isTron: one branch
 * uses tronRadiantPlate surfaces, SpamGlowText and TronNeonActionPill, the other uses Material 3
 * colour scheme values, Text and an OutlinedButton. The function is a ColumnScope extension, so it
 * can only be called inside a Column. It holds no state and reads all content from spammer.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.CallerEntity
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.TronType

import java.util.Locale

/** Card body for a spam caller: warning badge, caller details with rating chip, and a review action. */
@Composable
internal fun ColumnScope.SpamShieldCardContent(
    isTron: Boolean,
    onCallerClick: (CallerEntity) -> Unit,
    spammer: CallerEntity,
) {
        // The row pads all four sides by 14dp. Its children run left to right and are centred
        // vertically, so the taller text column and the shorter badge and button share a midline.
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically)
        {
            // The badge is always 44dp square. The theme-specific chain is appended through
            // then(), so the size applies to both branches.
            Box(modifier = Modifier
                    .size(44.dp)
                    .then(if (isTron) {
                        // In the Tron branch the badge is a plate with 10dp corners, a red fill at
                        // 0.16 alpha and a gold border and glow. Its effect animation is switched
                        // off.
                        Modifier.tronRadiantPlate(
                            radius = 10.dp,
                            backgroundColor = TronRed.copy(alpha = 0.16f),
                            baseBorderColor = TronGold,
                            highlightBorderColor = TronGoldBright,
                            sweepColor = TronRed,
                            ambientEnabled = false,
                            scanSweepEnabled = false,
                            segmentedFlash = false,
                        )
                    } else {
                        // The clip comes before the background, so the error colour fills only the
                        // circle. With the order reversed, the colour would fill the full 44dp
                        // square.
                        Modifier
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.error)
                    }),
                contentAlignment = Alignment.Center)
            {
                // A null contentDescription means accessibility services skip this icon. The name
                // text below carries the meaning.
                com.example.ui.components.TronIcon(vector = Icons.Default.Warning,
                    contentDescription = null,
                    tint = if (isTron) TronGoldBright else MaterialTheme.colorScheme.onPrimary)
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) comes from the enclosing Row's scope. The column takes whatever width
            // remains after the badge, the 12dp spacer and the trailing action. Long text is
            // therefore ellipsized instead of pushing the action off screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (isTron) {
                    SpamGlowText(text = spammer.name,
                        color = TronText,
                        glowColor = TronGold.copy(alpha = 0.55f),
                        style = TronType.displayName.copy(
                            fontSize = AppTokens.Type.bodyMd,
                            lineHeight = 20.sp,
                        ),
                        glowRadius = 8.dp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    // A null spamCategory falls back to "Spam". For example, phone "123" with no
                    // category renders as "123 • Spam". The glow on this line uses half the alpha
                    // of the name line's glow.
                    SpamGlowText(text = spammer.phone + " • " + (spammer.spamCategory ?: "Spam"),
                        color = TronTextSecondary,
                        glowColor = TronGold.copy(alpha = 0.28f),
                        style = TronType.meta.copy(
                            fontSize = AppTokens.Type.labelMd,
                            lineHeight = 16.sp,
                        ),
                        glowRadius = 6.dp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                } else {
                    // The Material branch shows the same two lines without glow. The name is bold
                    // in the error colour, and each line is limited to one line with an ellipsis.
                    Text(text = spammer.name,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.error,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    Text(text = spammer.phone + " • " + (spammer.spamCategory ?: "Spam"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
                // The padding order matters here. The first 3dp vertical padding sits outside the
                // chip background and spaces it from the text above. The padding after then() sits
                // inside the plate or tinted chip, around the star and label.
                Row(modifier = Modifier
                        .padding(vertical = 3.dp)
                        .then(
                            if (isTron) {
                                Modifier.tronRadiantPlate(
                                    radius = 8.dp,
                                    backgroundColor = TronSurfaceVariant.copy(alpha = 0.9f),
                                    baseBorderColor = TronGold,
                                    highlightBorderColor = TronGoldBright.copy(alpha = 0.85f),
                                    sweepColor = TronRed,
                                    ambientEnabled = false,
                                    scanSweepEnabled = false,
                                    segmentedFlash = false,
                                )
                            } else {
                                Modifier
                                    .clip(AppShape.chip)
                                    .background(
                                        MaterialTheme.colorScheme.errorContainer
                                            .copy(alpha = 0.5f),
                                    )
                            },
                        )
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically)
                {
                    // The star is sized by AppTokens.Icon.xs. Its tint comes from a theme constant
                    // in the Tron branch and from a fixed colour literal otherwise.
                    com.example.ui.components.TronIcon(vector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(AppTokens.Icon.xs),
                        tint = if (isTron) TronGoldBright else Color(0xFFFF8F00))
                    Spacer(modifier = Modifier.width(3.dp))
                    if (isTron) {
                        // Locale.US makes the decimal separator always a dot, whatever the device
                        // locale is. For example, rating 3.0 with 12 ratings gives "3.0 ★ (12)".
                        // The Tron label stops there.
                        SpamGlowText(text = String.format(Locale.US, "%.1f", spammer.rating) + " ★ (" + spammer.ratingsCount + ")",
                            color = TronGoldBright,
                            glowColor = TronGold.copy(alpha = 0.4f),
                            style = TronType.hudCaption,
                            glowRadius = 5.dp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    } else {
                        // The Material label adds a suffix, so the same caller reads "3.0 ★ (12) •
                        // Rating". It is drawn bold in onErrorContainer over the half-alpha
                        // errorContainer chip.
                        Text(text = String.format(Locale.US, "%.1f", spammer.rating) + " ★ (" + spammer.ratingsCount + ") • Rating",
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // The trailing action sits outside the weighted column, so it always keeps its natural
            // width.
            if (isTron) {
                // The click lambda is remembered with onCallerClick and spammer as keys.
                // Recompositions reuse the same instance, and it is rebuilt only when the callback
                // or the caller changes.
                com.example.ui.components.TronNeonActionPill(text = "REVIEW",
                    onClick = remember(onCallerClick, spammer) { { onCallerClick(spammer) } },
                    color = TronGold,
                    icon = Icons.Default.Info)
            } else {
                // This branch uses the same keyed lambda, so it also invokes onCallerClick with
                // spammer. The compact 8dp by 4dp content padding keeps the outlined button small
                // enough to fit beside the text column.
                OutlinedButton(onClick = remember(onCallerClick, spammer) { { onCallerClick(spammer) } },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    content = { Text(text = "Review") })
            }
        }
}

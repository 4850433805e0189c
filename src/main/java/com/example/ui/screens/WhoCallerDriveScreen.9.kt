/*
 * Renders a centered error panel for a failed Drive read: an error icon in a tinted rounded box,
 * then the failure's headline and guidance, then a full-width retry button. The tronStyle flag
 * switches the icon and text colors between the Tron palette and Material color roles. The icon
 * background always uses the Material error container, whatever the style. The panel holds no
 * state of its own, and a retry is passed straight to the caller through onRetry.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.components.GradientPrimaryButton
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronText
import com.example.ui.theme.tronTextSecondary

/** Explains why the Drive folders could not be read and offers a retry. */
@Composable
private fun DriveFailureState(
    failure: DriveReadFailure,
    tronStyle: Boolean,
    onRetry: () -> Unit,
) {
    // The two chained padding calls apply xl above and below and lg at the sides. Because the
    // Column fills the width, its children are centered against the whole row rather than against
    // the widest child.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = AppTokens.Spacing.xl)
                .padding(horizontal = AppTokens.Spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box is clipped to the thumbnail shape before the background is drawn, so the
        // 55%-alpha error-container fill takes that shape instead of a square.
        Box(
            modifier =
                Modifier
                    .size(64.dp)
                    .clip(AppShape.thumbnail)
                    .background(
                        MaterialTheme.colorScheme.errorContainer
                            .copy(alpha = 0.55f),
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // The 30dp icon sits centered in the 64dp box, leaving 17dp on each side. It has no
            // content description because the headline below states the failure.
            TronIcon(
                imageVector = Icons.Default.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint =
                    if (tronStyle) {
                        tronGoldBright
                    } else {
                        MaterialTheme.colorScheme.error
                    },
            )
        }
        // The panel uses md spacing before the headline and before the button, but only xs between
        // headline and guidance, so the two texts read as one group.
        Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
        Text(
            text = failure.headline,
            style =
                MaterialTheme.typography.titleMedium.copy(
                    fontSize = AppTokens.Type.titleSm,
                ),
            fontWeight = FontWeight.Bold,
            color = if (tronStyle) tronText else MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.xs))
        Text(
            text = failure.guidance,
            style =
                MaterialTheme.typography.bodyMedium.copy(
                    fontSize = AppTokens.Type.bodyMd,
                ),
            color = if (tronStyle) tronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
        // Tapping the button does nothing but call onRetry; any reload is left to the caller.
        GradientPrimaryButton(
            text = "Try again",
            onClick = onRetry,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

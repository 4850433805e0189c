/*
 * Draws a stateless editor form for one saved place: every value comes in as a parameter, and
 * every edit or tap goes back out through a callback, so the caller owns all state and recomposes
 * the form with new values. The text fields sit inside a glassmorphic card drawn by
 * LocationManagerEditorCardContent. Below the card are the Home/Work preset buttons, a hint line,
 * "Use current location", Save and Cancel. While busy is true, the presets and Save are disabled,
 * but "Use current location" and Cancel stay enabled.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.GlassmorphicCard
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.tronTextBody

/**
 * paddingValues is applied to the outer Box, so callers pass the insets the form must keep clear
 * of.
 */
@Composable
private fun LocationManagerEditorContent(
    tronText: Boolean,
    isNewPlace: Boolean,
    placeName: String,
    onNameChange: (String) -> Unit,
    categoryName: String,
    onPresetSelected: (String) -> Unit,
    homeLabel: String,
    workLabel: String,
    onHomeChange: (String) -> Unit,
    onWorkChange: (String) -> Unit,
    busy: Boolean,
    onUseCurrent: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    paddingValues: PaddingValues,
) {
    // The column is capped at 840dp, so on wide screens TopCenter centres it horizontally and pins
    // it to the top instead of stretching it.
    Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.TopCenter) {
        // imePadding comes after verticalScroll, so the keyboard height is added inside the
        // scrolling content, and the bottom buttons can still be scrolled into view while typing.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 840.dp)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = AppTokens.Spacing.screenH),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Card.gap),
        ) {
            // Leaves a small gap above the card, on top of the spacedBy gap the column puts
            // between its children.
            Spacer(Modifier.height(AppTokens.Spacing.sm))

            GlassmorphicCard(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShape.card,
                contentPadding = PaddingValues(
                    horizontal = AppTokens.Card.paddingH,
                    vertical = AppTokens.Card.paddingV,
                ),
            ) {
                // The card's content lambda receiver is forwarded as scope, and the name and
                // category values go down alongside the Home and Work labels.
                LocationManagerEditorCardContent(
                    tronText = tronText,
                    homeLabel = homeLabel,
                    onHomeChange = onHomeChange,
                    workLabel = workLabel,
                    placeName = placeName,
                    onWorkChange = onWorkChange,
                    categoryName = categoryName,
                    onNameChange = onNameChange,
                    scope = this,
                )
            }

            // Both presets use weight(1f), so they split the row equally after the sm spacing is
            // taken out.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the literal string "Home" is passed up, and the caller decides what
                // choosing a preset does.
                OutlinedButton(
                    onClick = { onPresetSelected("Home") },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = AppTokens.Spacing.touchTargetMin),
                    enabled = !busy,
                    shape = AppShape.pill,
                ) {
                    Text("Home")
                }
                OutlinedButton(
                    onClick = { onPresetSelected("Work") },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = AppTokens.Spacing.touchTargetMin),
                    enabled = !busy,
                    shape = AppShape.pill,
                ) {
                    Text("Work")
                }
            }

            // The colour switches to tronTextBody whenever tronText is true, and uses the theme's
            // onSurfaceVariant otherwise.
            Text(
                "Home and Work fill in the place you are standing in right now.",
                fontSize = AppTokens.Type.labelSm,
                color = if (tronText) tronTextBody else MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // This button has no enabled check, so it stays tappable even while busy is true.
            OutlinedButton(
                onClick = onUseCurrent,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppTokens.Spacing.touchTargetMin),
                shape = AppShape.pill,
            ) {
                Text("Use current location")
            }

            // Save is disabled whenever busy is true, so it cannot fire onSave again until the
            // caller clears busy.
            Button(
                onClick = onSave,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppTokens.Spacing.touchTargetMin),
                enabled = !busy,
                shape = AppShape.pill,
            ) {
                // isNewPlace only changes the label here, and onSave is the same callback for a
                // new place and an edit.
                Text(
                    if (isNewPlace) "Save this place" else "Save the changes",
                    fontSize = AppTokens.Type.labelLg,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // Cancel has no enabled check and is always tappable, even while busy.
            TextButton(
                onClick = onCancel,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppTokens.Spacing.touchTargetMin),
            ) {
                Text("Cancel")
            }

            // Trailing space below Cancel, so the last button does not end flush with the bottom
            // of the scroll area.
            Spacer(Modifier.height(AppTokens.Spacing.xl))
        }
    }
}

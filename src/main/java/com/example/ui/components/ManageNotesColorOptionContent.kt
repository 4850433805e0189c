/*
 * Draws one tappable swatch for each curated palette color inside a flow row. The swatch whose hex
 * matches customHex gets a border and a check mark. Each tap goes to ManageNotesTemplateClick with
 * the tapped option, the template and the shared selectedColorTemplate state. This composable only
 * reads customHex and never changes the selection itself.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.theme.AppTokens
import com.example.util.TagColorHelper

@Composable
private fun FlowRowScope.ManageNotesColorOptionContent(
    customHex: String?,
    scope: kotlinx.coroutines.CoroutineScope,
    userPrefs: UserPreferencesRepository,
    template: String,
    selectedColorTemplate: MutableState<String>
) {
    TagColorHelper.curatedPalette.forEach { option ->
        val selected = customHex?.equals(option.hex, ignoreCase = true) == true
        // The outer box keeps a touch-sized hit area while the visible circle inside stays 22dp.
        Box(
            Modifier
                .size(AppTokens.Layout.touchMin)
                .clickable(
                    onClick = remember(scope, userPrefs, template, option) {
                        // The click handler is remembered per scope, repository, template and
                        // option, so it is rebuilt only when one of those changes.
                        ManageNotesTemplateClick(scope, userPrefs, template, option, selectedColorTemplate)
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            Box(
                Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Color(android.graphics.Color.parseColor(option.hex)))
                    .then(
                        if (selected) Modifier.border(
                            2.dp,
                            MaterialTheme.colorScheme.onSurface,
                            CircleShape
                        )
                        else Modifier
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The 11dp check mark is centered in the 22dp circle and appears only on the
                // selected swatch.
                if (selected) {
                    TronIcon(
                        Icons.Default.Check,
                        null,
                        Modifier.size(11.dp),
                        Color.White
                    )
                }
            }
        }
    }
}

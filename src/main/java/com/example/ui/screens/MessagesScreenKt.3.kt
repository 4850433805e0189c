/*
 * Renders a small SIM label for message rows. It picks one of two looks from the theme style that
 * is active at composition, and picks indigo or gold/primary colours by whether the SIM number is
 * 2.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronCutShape
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.indigoLight
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronRed

// SIM tag that draws the "SIM 1" / "SIM 2" label in either the Tron or the plain style.
@Composable
private fun MessagesSimTag(sim: Int, selected: Boolean, modifier: Modifier = Modifier) {
    // Any sim value other than 2, such as 0 or 3, falls through to the SIM 1 label and colours.
    val isSim2 = sim == 2
    // The Tron branch never reads selected, so only the plain style reacts to selection.
    if (WhoCallerThemeStyle.isTron()) {
        // For SIM 2, indigo is passed in all three tinted slots. For SIM 1, gold is passed with
        // bright gold in the third slot. Because the clip comes after the plate in the chain, the
        // cut shape clips the padded text but not what the plate modifier draws.
        Box(
            modifier = modifier.tronRadiantPlate(
                4.dp,
                if (isSim2) indigoLight.copy(alpha = 0.22f) else tronGold.copy(alpha = 0.16f),
                if (isSim2) indigoLight else tronGold,
                if (isSim2) indigoLight else tronGoldBright,
                tronRed,
                false
            ).clip(TronCutShape(4.dp)).padding(horizontal = 5.dp, vertical = 2.dp)
        ) {
            // The text uses the same colour as the plate's third argument.
            Text(
                if (isSim2) "SIM 2" else "SIM 1",
                style = TronType.hudCaption,
                color = if (isSim2) indigoLight else tronGoldBright,
                maxLines = 1
            )
        }
    } else {
        // The clip comes before the background, so the fill takes the 3dp rounded corners.
        // Selection raises the fill alpha from 0.15 to 0.35.
        Box(
            modifier = modifier.clip(RoundedCornerShape(3.dp))
                .background(
                    if (isSim2) indigoLight.copy(alpha = if (selected) 0.35f else 0.15f)
                    else MaterialTheme.colorScheme.primary.copy(alpha = if (selected) 0.35f else 0.15f)
                )
                .padding(horizontal = 4.dp, vertical = 1.dp)
        ) {
            // When selected, both SIMs switch to onPrimary text against the stronger fill.
            Text(
                if (isSim2) "SIM 2" else "SIM 1",
                fontSize = AppTokens.Type.micro,
                fontWeight = FontWeight.Bold,
                color = if (selected) MaterialTheme.colorScheme.onPrimary
                else if (isSim2) indigoLight
                else MaterialTheme.colorScheme.primary
            )
        }
    }
}

/*
 * Renders a stateless top app bar for the direct-message screen, in which every colour, shape and
 * font choice branches on isDarkMode. Dark mode uses the Tron neon components and theme values,
 * while light mode uses Material typography and the colour scheme. The title column stacks a
 * heading, a small tag chip and a one-line subtitle. The only callback, onBack, goes to the
 * navigation icon button, and since no state is held the bar recomposes purely from its two
 * parameters.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronNeonText
import com.example.ui.components.TronPulseIndicator
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronTextSecondary

// Top app bar of the direct chat screen: the title column with its neon or plain heading,
// the filter chip with its caption, and the navigation icon button.
@Composable
fun WhatsAppDirectScreenContent(
    isDarkMode: Boolean,
    onBack: () -> Unit
) {
    // The bar's container is transparent in dark mode, so whatever lies behind the screen shows
    // through; light mode uses the Material surface colour.
    TopAppBar(
        title = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Both heading branches use 18.sp passed through fluid with bold weight, so the
                // heading size matches across modes, and only the dark branch adds a gold glow of
                // 11.dp radius.
                if (isDarkMode) {
                    TronNeonText(
                        text = "WhatsApp Direct",
                        color = tronGold,
                        glowColor = tronGoldBright,
                        style = TronType.displayName.copy(fontSize = 18.sp.fluid(), fontWeight = FontWeight.Bold),
                        glowRadius = 11.dp
                    )
                } else {
                    Text(
                        text = "WhatsApp Direct",
                        style = MaterialTheme.typography.titleLarge.copy(fontSize = 18.sp.fluid(), fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }

                // Instant Chat tag
                val tagShape = if (isDarkMode) TronCutShape(6.dp) else AppShape.pill
                // In light mode the tag fill is the same fixed green as the label text at 15%
                // alpha, giving a faint tint behind full-strength green text.
                val tagContainer = if (isDarkMode) WhoCallerThemeStyle.filterChipContainer(false) else Color(0xFF25D366).copy(alpha = 0.15f)
                // Dark mode passes false to the filter chip helpers, matching the content colour
                // used below, while light mode passes a null border, so the pill has no outline.
                val tagBorder = if (isDarkMode) WhoCallerThemeStyle.filterChipBorder(false) else null

                Surface(
                    color = tagContainer,
                    shape = tagShape,
                    border = tagBorder
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // This if-expression both emits and returns: in dark mode it places the
                        // pulse dot and a 4.dp gap into the Row before yielding the caption style,
                        // so they sit left of the label, whereas light mode adds nothing and takes
                        // the ambient text style.
                        val labelStyle = if (isDarkMode) {
                            TronPulseIndicator(modifier = Modifier.size(6.dp), activeColor = tronGold)
                            Spacer(Modifier.width(4.dp))
                            TronType.hudCaption
                        } else {
                            LocalTextStyle.current
                        }

                        // The explicit 9.sp size and bold weight override whatever labelStyle
                        // carries, so only its other attributes, such as the font family, differ
                        // between modes.
                        Text(
                            text = "Instant Chat",
                            style = labelStyle,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (isDarkMode) WhoCallerThemeStyle.filterChipContent(false) else Color(0xFF25D366)
                        )
                    }
                }

                // The dark subtitle uses 11.5.sp without fluid, unlike the heading, so its size is
                // not scaled through that helper.
                Text(
                    text = "Message any number without saving contacts",
                    style = if (isDarkMode) TronType.body.copy(fontSize = 11.5.sp) else MaterialTheme.typography.bodySmall,
                    color = if (isDarkMode) tronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = if (isDarkMode) Color.Transparent else MaterialTheme.colorScheme.surface
        )
    )
}

/*
 * Holds prebuilt button contents for the AI photo prompts gallery screen. Each one is a RowScope
 * composable lambda, which matches the content slot type of Material 3 buttons, so the children it
 * emits are laid out left to right. The plain labels take their font sizes from AppTokens. The
 * icon buttons follow a fixed order: a TronIcon, then a fixed-width Spacer, then the text. Because
 * each lambda is a top-level val, one instance is created and shared by every caller rather than
 * rebuilt per use.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid

/**
 * Uses the medium label token, while the two model labels below pair the small token with bold
 * weight.
 */
internal val resetFiltersButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("Reset Filters", fontSize = AppTokens.Type.labelMd)
}

internal val chatGptButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("ChatGPT", fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.Bold)
}

internal val geminiButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text("Gemini", fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.Bold)
}

/**
 * The icon gets a null contentDescription because the label beside it already names the action, so
 * screen readers announce it only once.
 */
internal val openInChatGptButtonContent: @Composable RowScope.() -> Unit = @Composable {
                                    com.example.ui.components.TronIcon(
                                        icon = Icons.Default.AutoAwesome,
                                        contentDescription = null,
                                        modifier = Modifier.size(AppTokens.Icon.sm)
                                    )
                                    // The 6.dp gap is a literal here, not a token, and it is the
                                    // only thing separating the icon from the label.
                                    Spacer(Modifier.width(6.dp))
                                    // The 13.5.sp size is passed through fluid() before use, so
                                    // the rendered size depends on that theme extension, not on
                                    // this literal alone.
                                    Text(
                                        text = "⚡ Open in ChatGPT (Prefilled)",
                                        fontSize = 13.5.sp.fluid(),
                                        fontWeight = FontWeight.Bold
                                    )
}

/**
 * This has the same layout and sizes as the ChatGPT content and differs only in icon and label. It
 * emits no click logic, so the copying the label promises must happen in the onClick of whatever
 * button uses it.
 */
internal val copyAndOpenInGeminiButtonContent: @Composable RowScope.() -> Unit = @Composable {
                                    com.example.ui.components.TronIcon(
                                        icon = Icons.Default.Psychology,
                                        contentDescription = null,
                                        modifier = Modifier.size(AppTokens.Icon.sm)
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        text = "📋 Copy & Open in Gemini",
                                        fontSize = 13.5.sp.fluid(),
                                        fontWeight = FontWeight.Bold
                                    )
}

/**
 * This is a more compact variant, with a 15.dp icon, a 4.dp gap and SemiBold 12.5.sp text.
 */
internal val copyPromptButtonContent: @Composable RowScope.() -> Unit = @Composable {
                                com.example.ui.components.TronIcon(
                                    Icons.Default.ContentCopy,
                                    contentDescription = null,
                                    modifier = Modifier.size(15.dp)
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Copy Prompt", fontSize = 12.5.sp.fluid(), fontWeight = FontWeight.SemiBold)
}

/**
 * It copies the sizes of copyPromptButtonContent, so the two buttons render with identical
 * metrics.
 */
internal val shareButtonContent: @Composable RowScope.() -> Unit = @Composable {
                                com.example.ui.components.TronIcon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(15.dp))
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Share", fontSize = 12.5.sp.fluid(), fontWeight = FontWeight.SemiBold)
}

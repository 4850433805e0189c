/*
 * Draws one live-transcript entry as a chat bubble in a lazy list. Each invoke reads the entry at
 * the given index, aligns it right for the user and left for anyone else, picks the shape, fill
 * and border from the two theme flags, and passes the text to MessageBubbleContent. The Tron flag
 * is checked first, and the dark flag only matters outside the Tron theme.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurfaceVariant

import kotlin.Pair

internal class VenomLiveTranscriptItem(
    private val items: List<Pair<String, String>>,
    private val isTron: Boolean,
    private val isDark: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be in 0 until items.size, or the lookup throws IndexOutOfBoundsException.
        // Callers should size the lazy list from this same list.
        val item = items[index]
        // The role match is exact and case-sensitive, so "user" or "USER " gets the non-user
        // styling and left alignment.
        val isUser = item.first == "USER"
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                shape =
                    if (isTron) {
                        AppShape.chip
                    } else {
                        RoundedCornerShape(12.dp)
                    },
                color =
                    if (isTron) {
                        if (isUser) {
                            // The Tron user fill is the border colour TronRed at 30% opacity, so
                            // the fill and outline share one hue.
                            TronRed.copy(alpha = 0.3f)
                        } else {
                            TronSurfaceVariant
                        }
                    } else {
                        if (isUser) {
                            // Outside Tron, dark mode lowers the user fill opacity from 0.85 to
                            // 0.7.
                            Color(0xFF4F46E5).copy(alpha = if (isDark) 0.7f else 0.85f)
                        } else {
                            Color(if (isDark) 0xFF1E293B else 0xFFF1F5F9)
                        }
                    },
                border =
                    BorderStroke(
                        width = 0.6.dp,
                        color =
                            if (isTron) {
                                if (isUser) {
                                    TronRed
                                } else {
                                    TronGold.copy(alpha = 0.45f)
                                }
                            } else {
                                if (isUser) {
                                    Color(0xFF818CF8)
                                } else {
                                    Color(if (isDark) 0xFF334155 else 0xFFCBD5E1)
                                }
                            },
                        ),
                content = {
                    MessageBubbleContent(isUser, item.second, isTron, isDark)
                },
            )
        }
    }
}

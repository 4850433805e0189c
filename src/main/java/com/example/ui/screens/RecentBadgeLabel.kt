/*
 * Renders a small bold badge naming which WhatsApp variant a recent entry used, with a fixed color
 * for each variant.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronType

/** "WhatsApp" / "WhatsApp Business" colored label. */
internal class RecentBadgeLabel(
    private val recent: WhatsAppDirectRecentItem,
    private val isTron: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val isBiz = recent.isBusiness
        // isBusiness picks both the text and the color, so for any entry the two always agree.
        val txt = if (isBiz) "WhatsApp Business" else "WhatsApp"
        Text(
            text = txt,
            style = if (isTron) TronType.hudCaption else LocalTextStyle.current,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            color = if (isTron) {
                // Both branches of the Tron check give the same pair of colors, so only isBusiness
                // changes the color; the Tron flag changes only the text style.
                if (isBiz) Color(0xFF075E54) else Color(0xFF25D366)
            } else {
                if (isBiz) Color(0xFF075E54) else Color(0xFF25D366)
            },
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
        )
    }
}

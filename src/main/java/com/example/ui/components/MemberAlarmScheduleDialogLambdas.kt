/*
 * Composable lambdas for a dialog's icons, text-field labels, placeholder and one button's
 * content, kept on one object so callers pass them by reference. Most take no receiver and
 * fit label, placeholder or icon slots. Only the button content has a RowScope receiver, for a
 * row-based slot.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppTokens


/** The fixed pieces of the member alarm dialog, kept together so their names stay its own. */
internal object MemberAlarmScheduleDialogLambdas {
    /**
     * The icon size comes from the shared AppTokens scale rather than a literal.
     */
    val closeIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Close, "Close", Modifier.size(AppTokens.Icon.sm))
    }

    val staffNameLabel: @Composable () -> Unit = { Text("Staff Name (e.g. Rahul)") }

    val phoneNumberLabel: @Composable () -> Unit = { Text("Phone Number") }

    /**
     * Lays out the icon, an 8 dp gap and bold text in order along the row that RowScope supplies.
     */
    val addPersonButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.PersonAdd, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Add someone to your family circle", fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.Bold)
    }

    val activityTitleLabel: @Composable () -> Unit = { Text("Activity Title") }

    val alarmPurposeLabel: @Composable () -> Unit = { Text("What is this alarm for?") }

    val medicineHintLabel: @Composable () -> Unit = { Text("e.g. Take your medicine before breakfast") }

    val reelUrlLabel: @Composable () -> Unit = { Text("Instagram Reel or YouTube Short URL") }

    /**
     * Shows an example link form as placeholder text only. Nothing here checks the URL that is
     * entered.
     */
    val reelUrlPlaceholder: @Composable () -> Unit = {
        Text("https://www.instagram.com/reel/...")
    }

    /**
     * The tint is a fixed color literal, not taken from the theme.
     */
    val pasteIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.ContentPaste, "Paste", tint = Color(0xFFFF6D00))
    }
}

/*
 * Supplies fixed composable slot contents for the WhatsApp Web screen: back, end-session and
 * open-web icons, a notice that the phone must scan the code again, button labels, and two forms
 * of an "Opening WhatsApp Web…" status row. Each is a top-level val, so its lambda is built once
 * and the same object is handed over on every recomposition. None captures state; colours and
 * styles are read from MaterialTheme or the Tron theme only when the lambda runs, so they follow
 * whatever theme surrounds the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronIcon
import com.example.ui.components.TronPulseIndicator
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronType

/**
 * The tint is looked up inside the lambda rather than stored, so a theme change shows up on the
 * next composition.
 */
private val backIconLambda: @Composable () -> Unit = {
    TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onSurface)
}

private val endSessionIconLambda: @Composable () -> Unit = {
    TronIcon(
        Icons.AutoMirrored.Filled.Logout, "End the WhatsApp session",
        tint = MaterialTheme.colorScheme.error
    )
}

private val openWebIconLambda: @Composable () -> Unit = {
    TronIcon(Icons.Filled.Language, "Open WhatsApp Web", tint = MaterialTheme.colorScheme.primary)
}

private val logoutIconLambda: @Composable () -> Unit = {
    TronIcon(Icons.AutoMirrored.Filled.Logout, null, tint = MaterialTheme.colorScheme.error)
}

private val scanNoticeLambda: @Composable () -> Unit = {
    Text(
        "You will have to scan the code with your phone again the next time you open " +
                "WhatsApp Web.",
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * The RowScope receiver lets these be passed straight into slots whose content is laid out in a
 * Row, such as Material button content.
 */
private val endSessionButtonLabel: @Composable RowScope.() -> Unit = { Text("End session") }

private val keepOpenLabel: @Composable RowScope.() -> Unit = { Text("Keep it open") }

/**
 * The themed form of the opening status has an 8 dp gold pulse, an 8 dp gap, then the label in the
 * HUD style, with the row padded 14 by 9 dp.
 */
private val openingRowLambda: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(
            horizontal = 14.dp,
            vertical = 9.dp
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TronPulseIndicator(
            modifier = Modifier.size(8.dp),
            color = TronGold
        )
        Spacer(Modifier.width(8.dp))
        Text("Opening WhatsApp Web…", style = TronType.hudLabel, color = TronGoldBright)
    }
}

/**
 * The Material form of the same status uses a 16 dp spinner with a 2 dp stroke in the primary
 * colour instead of the pulse, with tighter 12 by 8 dp padding.
 */
private val openingProgressLambda: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(
            horizontal = 12.dp,
            vertical = 8.dp
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(8.dp))
        Text("Opening WhatsApp Web…", style = MaterialTheme.typography.labelMedium)
    }
}

private val chatsLabel: @Composable RowScope.() -> Unit = { Text("Chats") }

/**
 * The 16 dp icon and 6 dp gap match allChatsButtonContent below, so both buttons share one
 * icon-to-text layout.
 */
private val reloadButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(Icons.Filled.Refresh, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Reload")
}

private val allChatsButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(Icons.AutoMirrored.Filled.ArrowBack, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("All chats")
}

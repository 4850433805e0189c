/*
 * Holds eleven fixed pieces of slot content for the messaging screen. Icons are drawn through
 * TronIcon and short labels through Text, and each is stored as a composable lambda that takes no
 * parameters. Because none of them captures anything, each val is built once when the object first
 * initialises, and every caller gets that same instance. Sizes come from AppTokens.Icon and
 * AppTokens.Type, and tints from MaterialTheme.colorScheme. Both are read only when a lambda runs
 * inside composition, so a theme change shows up without rebuilding the lambdas. There is no
 * shared mutable state and no call order to keep.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid

/**
 * Being internal, these lambdas can be referenced only from inside this module. Most are plain ()
 * -> Unit slots. The Send label is typed RowScope.() -> Unit so it fits a slot whose content runs
 * inside a row, such as a button's content. The search, clear and delete icons use
 * AppTokens.Icon.sm, the overflow icon uses md, and the edit and back icons pass no modifier,
 * leaving sizing to TronIcon. The delete icon passes a null contentDescription. The two field
 * texts scale 12.5.sp through fluid, while the other labels use token sizes.
 */
internal object ComposableSingletonsMessagesScreenKt {

    // ── Lambda 1: Compose-new-SMS / Edit icon ────────────────────────────────
    val composeSmsIcon: @Composable () -> Unit = {
        TronIcon(
            icon               = Icons.Default.Edit,
            contentDescription = "Compose SMS"
        )
    }

    // ── Lambda 2: Search icon ────────────────────────────────────────────────
    val searchIcon: @Composable () -> Unit = {
        TronIcon(
            icon               = Icons.Default.Search,
            contentDescription = "Search",
            modifier           = Modifier.size(AppTokens.Icon.sm),
            tint               = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // ── Lambda 3: Clear (X) icon ─────────────────────────────────────────────
    val clearSearchIcon: @Composable () -> Unit = {
        TronIcon(
            icon               = Icons.Default.Close,
            contentDescription = "Clear",
            modifier           = Modifier.size(AppTokens.Icon.sm)
        )
    }

    // ── Lambda 4: recipient field label ──────────────────────────────────────
    val recipientFieldLabel: @Composable () -> Unit = {
        Text(
            text     = "Recipient phone number…",
            fontSize = fluid(12.5.sp)
        )
    }

    // ── Lambda 5: message field placeholder ──────────────────────────────────
    val messageFieldPlaceholder: @Composable () -> Unit = {
        Text(
            text     = "Type message…",
            fontSize = fluid(12.5.sp)
        )
    }

    // ── Lambda 6: send button label ──────────────────────────────────────────
    val sendButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text       = "Send",
            fontSize   = AppTokens.Type.labelMd,
            fontWeight = FontWeight.Bold
        )
    }

    // ── Lambda 7: back navigation icon ───────────────────────────────────────
    val messagesBackIcon: @Composable () -> Unit = {
        TronIcon(
            icon               = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    // ── Lambda 8: overflow (MoreVert) menu icon ──────────────────────────────
    val overflowMenuIcon: @Composable () -> Unit = {
        TronIcon(
            icon               = Icons.Default.MoreVert,
            contentDescription = "More",
            modifier           = Modifier.size(AppTokens.Icon.md)
        )
    }

    // ── Lambda 9: "Delete Conversation" item text ────────────────────────────
    val deleteConversationText: @Composable () -> Unit = {
        Text(
            text     = "Delete Conversation",
            fontSize = AppTokens.Type.labelLg
        )
    }

    // ── Lambda 10: Delete icon (error tint) ──────────────────────────────────
    val deleteIcon: @Composable () -> Unit = {
        TronIcon(
            icon               = Icons.Default.Delete,
            contentDescription = null,
            modifier           = Modifier.size(AppTokens.Icon.sm),
            tint               = MaterialTheme.colorScheme.error
        )
    }

    // ── Lambda 11: "Type a message…" placeholder ─────────────────────────────
    val typeMessagePlaceholder: @Composable () -> Unit = {
        Text(
            text     = "Type a message…",
            fontSize = AppTokens.Type.labelLg
        )
    }
}

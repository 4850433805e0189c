/*
 * Shows one message of a webmail list as a full-width, bordered card in a lazy list. One instance
 * holds the message list, date format, mail service, refresh callback and compose-dialog state, so
 * invoke can be called once per index. Clicking the card runs a SelectEmailAction
 * built from the message, the service and the detail and folder states. The card body receives the
 * compose states and the refresh callback.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppShape
import com.example.util.ImapPop3MailService
import com.example.util.WebmailMessage

import java.text.SimpleDateFormat

/**
 * The MutableState parameters are shared holders owned by the caller, so any value written into
 * them through this item changes the caller's UI.
 */
class BusinessWebmailSubTabItem(
    private val items: List<WebmailMessage>,
    private val haptic: HapticFeedback,
    private val mailService: ImapPop3MailService,
    private val selectedEmailForDetail: MutableState<WebmailMessage?>,
    private val selectedFolder: MutableState<String>,
    private val sdf: SimpleDateFormat,
    private val refreshEmails: (force: Boolean) -> Unit,
    private val context: Context,
    private val composeToAddress: MutableState<String>,
    private val composeSubjectText: MutableState<String>,
    private val composeBodyText: MutableState<String>,
    private val showComposeDialog: MutableState<Boolean>
) {
    /**
     * Meant to be called from a lazy list items block with the item's position, which must lie in
     * 0 until items.size, or the list lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val email = items[index]
        // The click handler is kept across recompositions while haptic, email and service stay the same.
        val onClick = remember(haptic, email, mailService) {
            // The detail and folder holders are not remember keys, because the action reads
            // through the holder objects rather than copied values.
            SelectEmailAction(haptic, email, mailService, selectedEmailForDetail, selectedFolder)
        }
        // The border is 1dp in outlineVariant at 60% alpha.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
            )
        ) { BusinessWebmailSubTabCardContent(email, selectedFolder, sdf, mailService, refreshEmails, context, composeToAddress, composeSubjectText, composeBodyText, showComposeDialog) }
    }
}

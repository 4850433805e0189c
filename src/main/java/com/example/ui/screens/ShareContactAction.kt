/*
 * Click handler that shares a contact through ShareContactHelper after a haptic tick. It sends the
 * group's display name, the log's phone, the tag wrapped in a one-item list, and a status label
 * taken from the spam and verification flags.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.util.ShareContactHelper

internal class ShareContactAction(
    private val haptic: HapticFeedback,
    private val context: Context,
    private val grouped: GroupedCallLog,
    private val log: CallLogEntity,
    private val contactTag: String,
    private val caller: CallerEntity?
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        ShareContactHelper.shareContact(
            context,
            grouped.displayName,
            log.phone,
            listOf(contactTag),
            when {
                // Spam takes priority: a spam flag on either the log or the caller gives the
                // warning, even when the caller is also verified.
                log.isSpam || caller?.isSpam == true -> "Spam Warning"
                // This is reached only when neither flag marks spam; a null or unverified caller
                // yields null, so no label is sent.
                caller?.isVerified == true -> "Verified Caller"
                else -> null
            }
        )
    }
}

/*
 * Click handler that vibrates, then asks the supplied callback to upload a photo for the caller,
 * identified only by phone number.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

class UploadPhotoAction(
    private val haptic: HapticFeedback,
    private val uploadCallerPhoto: (String) -> Unit,
    private val grouped: GroupedCallLog
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // Fall back to the canonical number when no raw number is known
        val uploadRaw = grouped.rawPhone.ifBlank { grouped.canonicalPhone }
        uploadCallerPhoto(uploadRaw)
    }
}

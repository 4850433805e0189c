/*
 * Supplies the fixed text for a contacts disclosure dialog as composable lambdas with a
 * ColumnScope receiver, so they can fill a column-based content slot. One block says how the
 * contact list is uploaded and offers keeping contacts on the phone; the other is a smaller
 * privacy note.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsContactsProminentDisclosureDialogKt {
    /**
     * Main disclosure: two Medium 13sp paragraphs with 19sp line height in onSurface colour,
     * inside 14dp padding on every side.
     */
    internal val dataCollectionText: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(14.dp)) {
            Text(
                    "Dialbook collects, transmits, syncs, and stores your device's Contact List (contact names and phone numbers) to our secure cloud servers at https://dialbook.example even when the app is closed or not in use.",
                    color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                    lineHeight = 19.sp)
            // Column adds no gap between children by default, so this 8dp Spacer separates the two
            // paragraphs.
            Spacer(Modifier.height(8.dp))
            Text("If you choose to keep only your own details, your contacts never leave this phone.",
                    color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                    lineHeight = 19.sp)
        }
    }

    /**
     * Secondary note uses onSurfaceVariant at 11.5sp, smaller and lighter than the main text, with
     * 12dp padding.
     */
    internal val privacyCommitmentText: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(12.dp)) {
            Text("\uD83D\uDD12 Privacy Commitment: Your contact information is protected with bank-grade encryption while it travels, is never sold to advertisers or third parties, and can be removed at any time.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp, lineHeight = 16.sp)
        }
    }
}

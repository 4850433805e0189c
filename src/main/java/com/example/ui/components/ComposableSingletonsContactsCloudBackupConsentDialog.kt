/*
 * Holds two fixed button labels as composable lambdas with a RowScope receiver, so they can fill a
 * Row-style button content slot; each draws one centred SemiBold Text sized by
 * AppTokens.Type.labelMd.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.example.ui.theme.AppTokens

internal object ComposableSingletonsContactsCloudBackupConsentDialogKt {
    /**
     * Label for declining sharing; centre alignment keeps wrapped lines of this long text
     * balanced.
     */
    internal val stopSharingLabel: @Composable RowScope.() -> Unit = {
        Text("Stop sharing and keep everything on this phone", fontSize = AppTokens.Type.labelMd,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }

    internal val notNowLabel: @Composable RowScope.() -> Unit = {
        Text("Not now", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center)
    }
}

/*
 * Holds reusable composable lambdas for the SMS coming-soon screen: a badge label, a fixed
 * three-row feature list and the content for a button that returns to calls. Each one is a
 * top-level val, so every use reuses the same lambda object across recompositions, and callers
 * invoke it inside their own layouts.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.ui.theme.BlueLight

/**
 * The 12 dp horizontal and 5 dp vertical padding sit on the Text itself, so any container the
 * caller wraps around it hugs the label plus that inset.
 */
internal val comingSoonLabel: @Composable () -> Unit = {
        Text(
            text = "COMING SOON",
            color = BlueLight,
            fontSize = AppTokens.Type.labelMd,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        )
    }

/**
 * Rows sit 12 dp apart inside a 16 dp inset, and spacedBy puts gaps only between children, so
 * adding or removing a row needs no spacing change.
 */
internal val featureHighlights: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            FeatureHighlightRow(
                title = "Zero-Spam On-Device AI",
                description = "Instant blocking of phishing links and bulk scam blasts.",
            )
            FeatureHighlightRow(
                title = "Smart OTP & Transaction Cards",
                description = "1-tap OTP copy and real-time financial ledger tracking.",
            )
            FeatureHighlightRow(
                title = "Encrypted Local Storage",
                description = "All messages stay 100% private on your hardware.",
            )
        }
    }

/**
 * The RowScope receiver lets this be passed as a button's content slot. The arrow has a null
 * content description, so screen readers announce only the text, and the 8 dp Spacer separates the
 * icon from the label.
 */
internal val returnToCallsContent: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.sm),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Return to Calls", fontSize = AppTokens.Type.bodyMd, fontWeight = FontWeight.Bold)
    }

/*
 * Holds fixed Compose lambdas that the marketplace screens pass into slot parameters: icons, badge
 * labels, text-field placeholders and button rows. Each is a top-level property built once, so the
 * same lambda instance is reused on every recomposition instead of being rebuilt by the caller.
 * The RowScope-typed values must go where a row receiver is supplied, such as a Material3 Button
 * content slot. The others fit any slot with no receiver. None take parameters or read state, so
 * what they draw depends only on theme values and the fluid() font sizing.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid
import com.example.ui.theme.TronHotWhite

// Empty slot content.
internal val emptyContent1: @Composable () -> Unit = {
}

/**
 * Icon-only slot content with a content description, so screen readers still announce the action.
 * The auto-mirrored vector flips in right-to-left layouts.
 */
private val backIcon: @Composable () -> Unit = {
    TronIcon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

/**
 * The tint is a hard-coded colour rather than one read from MaterialTheme, so it does not change
 * with the colour scheme.
 */
internal val workCrmIcon: @Composable () -> Unit = {
    TronIcon(
        imageVector = Icons.Default.BusinessCenter,
        contentDescription = "Work CRM",
        tint = Color(0xFF10B981)
    )
}

/**
 * Badge text in TronHotWhite with more padding than the compact variant below (8 by 3 dp against 6
 * by 2 dp). Both share the 9 sp base size, so changing the wording means editing both.
 */
internal val radarAlertBadgeLabel: @Composable () -> Unit = {
    Text(
        text = "5 km Radar Alert",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = TronHotWhite,
        fontSize = 9.sp.fluid(),
        fontWeight = FontWeight.Bold
    )
}

/**
 * Same text and base size as the label above, but in a fixed colour instead of TronHotWhite, with
 * tighter padding.
 */
internal val radarAlertBadgeLabelCompact: @Composable () -> Unit = {
    Text(
        text = "5 km Radar Alert",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color(0xFF6366F1),
        fontSize = 9.sp.fluid(),
        fontWeight = FontWeight.Bold
    )
}

/**
 * Reads MaterialTheme during composition, so the placeholder follows the active colour scheme. The
 * 0.7 alpha dims onSurfaceVariant further.
 */
internal val requestDescriptionPlaceholder: @Composable () -> Unit = {
    Text(
        text = "e.g. Need urgent repair for kitchen pipe leakage, AC repair technician needed today...",
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
        fontSize = 12.5.sp.fluid()
    )
}

/**
 * Button rows follow one pattern: icon, horizontal Spacer, label. The icon's contentDescription is
 * null because the label already names the action for accessibility.
 */
internal val confirmRequestButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(imageVector = Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Confirm Request", fontWeight = FontWeight.Bold, fontSize = 13.5.sp.fluid())
}

/**
 * The 14 dp icon and 12 sp label make this smaller than the outlined variant further down.
 */
internal val testIncomingAlertButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(imageVector = Icons.Default.PhoneInTalk, contentDescription = null, modifier = Modifier.size(14.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Test Full-Screen Incoming Alert", fontWeight = FontWeight.Bold, fontSize = 12.sp.fluid())
}

/**
 * No colour is given, so the text takes the content colour supplied by the enclosing placeholder
 * slot.
 */
internal val serviceCategoryPlaceholder: @Composable () -> Unit = {
    Text(text = "e.g. Electrician, Plumbing, AC Technician, Freelancer", fontSize = 12.sp.fluid())
}

/**
 * Same label as the filled variant above, but with a 15 dp icon and 12.5 sp text. Keep the two
 * strings in step.
 */
internal val testIncomingAlertOutlinedButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(imageVector = Icons.Default.PhoneInTalk, contentDescription = null, modifier = Modifier.size(15.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Test Full-Screen Incoming Alert", fontWeight = FontWeight.Bold, fontSize = 12.5.sp.fluid())
}

/**
 * Uses an 8 dp gap where the smaller rows above use 6 dp.
 */
internal val openWorkCrmButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(imageVector = Icons.Default.BusinessCenter, contentDescription = null, modifier = Modifier.size(16.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Open WhoCaller Work CRM Pipeline", fontWeight = FontWeight.Bold, fontSize = 13.sp.fluid())
}

// Empty slot content.
internal val emptyContent2: @Composable () -> Unit = {
}

// Empty slot content.
internal val emptyContent3: @Composable () -> Unit = {
}

/**
 * The font size comes straight from AppTokens.Type.labelLg without fluid(), paired with a 20 dp
 * icon for a primary action.
 */
internal val acceptAndLockLeadButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(imageVector = Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Accept Request & Lock Lead", fontSize = AppTokens.Type.labelLg, fontWeight = FontWeight.Bold)
}

/**
 * Matches the accept row above in icon size, gap and type token, so the two buttons look alike
 * when stacked.
 */
internal val callClientButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(imageVector = Icons.Default.Call, contentDescription = null, modifier = Modifier.size(20.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Call Client Now", fontSize = AppTokens.Type.labelLg, fontWeight = FontWeight.Bold)
}

/**
 * This compact row pairs with the one below: 13 dp icon, 4 dp gap, 11 sp text, not bold. The size
 * suits two buttons side by side.
 */
internal val callButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(imageVector = Icons.Default.Call, contentDescription = null, modifier = Modifier.size(13.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(4.dp))
    Text(text = "Call", fontSize = 11.sp.fluid())
}

internal val whatsAppButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(imageVector = Icons.Default.Chat, contentDescription = null, modifier = Modifier.size(13.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(4.dp))
    Text(text = "WhatsApp", fontSize = 11.sp.fluid())
}

/**
 * Shows a Lock icon rather than CheckCircle, although the label is close to the 20 dp accept row;
 * sized at 14 dp and 12.5 sp.
 */
internal val acceptAndPushToCrmButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(imageVector = Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(14.dp))
    androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Accept Request & Push to Work CRM", fontWeight = FontWeight.Bold, fontSize = 12.5.sp.fluid())
}

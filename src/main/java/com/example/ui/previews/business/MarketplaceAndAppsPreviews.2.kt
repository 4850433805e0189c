/*
 * Android Studio previews that render marketplace and app screens inside PreviewTheme, fed by
 * BusinessPreviewData or no-op callbacks. The WhatsApp Direct preview first writes a recents JSON
 * string into SharedPreferences, then composes the screen.
 */
package com.example.ui.previews.business

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.MarketplaceScreen
import com.example.ui.screens.WhatsAppStatusSaverScreen
import com.example.ui.screens.WhatsAppWebScreen
import com.example.ui.screens.WhoCallerAppsScreen

/**
 * Preferences file name and key under which the preview recents JSON is written.
 */
private const val WHATSAPP_DIRECT_PREFS = "whatsapp_direct_prefs"
private const val WHATSAPP_DIRECT_RECENTS_KEY = "recents_history_json"

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun MarketplaceScreenPreview() {
    // The screen takes the marketplace state, thirteen single-argument callbacks and a trailing
    // two-argument one; all are empty, so interactions do nothing in preview.
    PreviewTheme { MarketplaceScreen(BusinessPreviewData.marketplaceState, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}) { _, _ -> } }
}

@Preview
@Composable
fun MarketplaceRequesterCardPreview() {
    PreviewTheme { MarketplaceRequesterCard(BusinessPreviewData.marketplaceJob) }
}

@Preview
@Composable
fun MarketplaceProviderCardPreview() {
    PreviewTheme { MarketplaceProviderCard(BusinessPreviewData.marketplaceJob, true) {} }
}

@Preview
@Composable
fun MarketplaceIncomingRequestDialogPreview() {
    PreviewTheme { MarketplaceIncomingRequestDialog(BusinessPreviewData.marketplaceJob, { _, _ -> }, { _, _ -> }) {} }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun WhoCallerAppsScreenPreview() {
    PreviewTheme { WhoCallerAppsScreen(onBack = {}) }
}

// ── WhatsApp Direct preview — seeds stored recents before rendering ──────────
@Preview(name = "WhatsApp Direct – AX9 recents", showBackground = true, showSystemUi = true)
@Composable
fun WhatsAppDirectScreenPreview() {
    val context = LocalContext.current
    // Keyed on context, seeding runs once per context instead of on every recomposition.
    remember(context) {
        seedWhatsAppDirectRecents(context)
    }
    PreviewTheme { WhatsAppDirectScreen(onBack = {}) }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun WhatsAppStatusSaverScreenPreview() {
    PreviewTheme { WhatsAppStatusSaverScreen(onBack = {}) }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun WhatsAppWebScreenPreview() {
    PreviewTheme { WhatsAppWebScreen(onBack = {}) }
}

private fun seedWhatsAppDirectRecents(context: Context) {
    // commit() writes synchronously, so the value is stored before the screen below is composed;
    // each run overwrites any earlier value.
    context.getSharedPreferences(WHATSAPP_DIRECT_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(WHATSAPP_DIRECT_RECENTS_KEY, BusinessPreviewData.whatsappDirectRecentsJson)
        .commit()
}

/*
 * The Location Manager's share hook: Share on a saved place opens WhatsAppLocationShareSheet, where
 * the person ticks the places, types the number and starts WhatsApp or WhatsApp Business with them.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.ui.components.WhatsAppLocationShareSheet

/** The share hook for WhoCallerLocationManagerScreen; the sheet it opens is drawn here. */
@Composable
fun rememberWhatsAppPlaceShare(): (String, Double, Double) -> Unit {
    var sheetOpen by remember { mutableStateOf(false) }
    if (sheetOpen) WhatsAppLocationShareSheet(phone = "", onDismiss = { sheetOpen = false })
    return remember { { _, _, _ -> sheetOpen = true } }
}

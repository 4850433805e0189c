/*
 * Previews the Drive browser and the SMS placeholder, each wrapped in PreviewTheme.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.SmsComingSoonScreen
import com.example.ui.screens.WhoCallerDriveScreen

/**
 * ---------------------------  DRIVE & SMS (ADD-ON TILE GATES)  ------------------------------
 *
 * Previews two screens reached from the Add-Ons hub:
 *
 *   * [WhoCallerDriveScreen] — the local file browser, one folder per contact.
 *   * [SmsComingSoonScreen] — the placeholder the SMS tile opens.
 */

@Preview(name = "62 · WhoCaller Drive", showBackground = true)
@Composable
fun WhoCallerDriveScreenPreview() = PreviewTheme {
	// The screen reads its folders from the contact vault itself; Back does nothing.
	WhoCallerDriveScreen(onBack = {})
}

@Preview(name = "78 · SMS — coming soon", showBackground = true)
@Composable
fun SmsComingSoonScreenPreview() = PreviewTheme {
	SmsComingSoonScreen(onBack = {})
}

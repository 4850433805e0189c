/*
 * Previews the settings screen with default BrandConfig values and a back click that does nothing.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.SettingsScreen

@Preview(name = "13 · Settings", showBackground = true)
@Composable
fun SettingsScreenPreview() = PreviewTheme {
	SettingsScreen(config = com.example.domain.model.BrandConfig(), onBackClick = {})
}

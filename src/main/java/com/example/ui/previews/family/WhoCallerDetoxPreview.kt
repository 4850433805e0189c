/*
 * Renders the WhoCaller detox screen inside PreviewTheme for the IDE preview, with a back action
 * that does nothing.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.WhoCallerDetoxScreen

@Preview(
	name = "02 · WhoCaller Detox · Dark",
	showBackground = true,
	showSystemUi = true,
)
@Composable
fun WhoCallerDetoxScreenPreview() {
	PreviewTheme {
		WhoCallerDetoxScreen(onBack = {})
	}
}

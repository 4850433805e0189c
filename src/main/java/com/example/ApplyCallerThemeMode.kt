/*
 * Sets the chosen call-screen look on the view model, then charges one unit under the
 * CALLER_THEME_STUDIO action.
 */
package com.example

internal fun applyCallerThemeMode(
    viewModel: com.example.ui.WhoCallerViewModel,
    lookMode: String,
    context: android.content.Context
) {
    viewModel.setThemeMode(lookMode)
    com.example.util.FeatureUsageTracker.chargeAction(
        context = context,
        actionId = "CALLER_THEME_STUDIO",
        units = 1,
        fallbackLabel = "Call Screen Look"
    )
}

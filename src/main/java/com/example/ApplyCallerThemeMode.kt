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
        featureTag = "CALLER_THEME_STUDIO",
        actionCount = 1,
        remarks = "Call Screen Look"
    )
}

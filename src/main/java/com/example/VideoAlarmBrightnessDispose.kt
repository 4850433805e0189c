/*
 * Cleanup for a Compose effect that restores the window brightness captured earlier. Nothing
 * happens when the activity or window is null.
 */
package com.example

import android.app.Activity

private class VideoAlarmBrightnessDispose(
    private val activity: Activity?,
    private val originalBrightness: Float
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        activity?.window?.let {
            val layoutParams = activity?.window?.attributes
            layoutParams?.screenBrightness = originalBrightness
            it.attributes = layoutParams
        }
    }
}

/*
 * Turns a shared reel URL into a pending meme alarm: it copies the URL, sets the dialog filter and
 * opens the call alarm dialog.
 */
package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.ui.WhoCallerViewModel

/** Opens the call alarm dialog, filtered to meme videos, with a shared reel URL, then clears the pending URL. */
fun consumePendingMemeReelUrl(
    viewModel: WhoCallerViewModel,
    sharedReelUrl: State<String?>,
    pendingMemeAlarmReelUrl: MutableState<String?>,
    showCallAlarmDialogFilter: MutableState<String?>,
    showCallAlarmDialog: MutableState<Boolean>
) {
    // A null or blank URL leaves all four states unchanged.
    if (!sharedReelUrl.value.isNullOrBlank()) {
        pendingMemeAlarmReelUrl.value = sharedReelUrl.value
        showCallAlarmDialogFilter.value = "MEME_VIDEO"
        showCallAlarmDialog.value = true
        // The view model's pending URL is cleared only after the copy, so the dialog keeps its own
        // value.
        viewModel.setPendingMemeReelUrl(null)
    }
}

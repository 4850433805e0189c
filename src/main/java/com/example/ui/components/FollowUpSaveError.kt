/*
 * Shows a fixed message through TronConsoleNotifier saying that the follow-up was not saved.
 */
package com.example.ui.components

import android.content.Context

/** Tells the user that the follow-up was not saved, so a failed save is never silent. */
internal fun showFollowUpSaveError(context: Context) {
    TronConsoleNotifier.notify(
        context,
        "That follow-up could not be saved. It is not set, so please try again."
    )
}

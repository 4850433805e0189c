/*
 * Shows a console notice that the alarm was not saved and must be retried.
 */
package com.example.ui.components

import android.content.Context

/**
 * Tells the user the alarm was not saved, so they can try again.
 */
internal fun showAlarmSaveFailure(context: Context) {
    TronConsoleNotifier.notify(
        context,
        "That alarm could not be saved. It is not set, so please try again."
    )
}

/*
 * Shows a failure's message through TronConsoleNotifier, and does nothing when the context is
 * null.
 */
package com.example.util

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

/**
 * نمایش اعلان خطا با context برنامه، در صورت وجود.
 */
internal fun showFailureNotice(context: Context?, failure: CrmSyncFailure) {
    // Uses the application context, not the one passed in.
    context?.applicationContext?.let { safe ->
        TronConsoleNotifier.notify(safe, failure.message)
    }
}

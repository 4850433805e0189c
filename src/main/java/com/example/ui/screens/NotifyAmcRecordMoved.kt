/*
 * Posts a console notice that an AMC record went to the recycle bin.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

fun notifyAmcRecordMoved(context: Context) {
    TronConsoleNotifier.notify(context, "AMC record moved to 60-day Recycle Bin (Pure Cloud)")
}

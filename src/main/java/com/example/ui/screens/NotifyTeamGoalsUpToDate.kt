/*
 * Shows a fixed console notice that the team's goals are up to date.
 */
package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier

fun notifyTeamGoalsUpToDate(context: Context) {
    TronConsoleNotifier.notify(context, "\u2705 Your team's goals are up to date.")
}

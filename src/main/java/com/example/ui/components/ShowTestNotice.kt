/*
 * Shows the policy's message for a test notice through the console notifier.
 */
package com.example.ui.components

import android.content.Context

import com.example.util.AlarmTriggerPolicy

internal suspend fun showTestNotice(context: Context, notice: AlarmTriggerPolicy.TestNotice) {
    TronConsoleNotifier.notify(context, AlarmTriggerPolicy.testNoticeMessage(notice))
}

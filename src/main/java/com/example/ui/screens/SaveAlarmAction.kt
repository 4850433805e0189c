/*
 * Packages an alarm save as a no-argument callback, so a click handler can start it without
 * suspending.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SaveAlarmAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val alarm: CallAlarmEntity,
    private val db: WhoCallerDatabase,
) : () -> Unit {
    override fun invoke() {
        launchSave()
    }

    fun launchSave() {
        // Returns at once; the save itself runs later as a coroutine in scope.
        scope.launch(block = SaveAlarmBlock(context, alarm, db))
    }
}

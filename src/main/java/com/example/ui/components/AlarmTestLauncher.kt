/*
 * Serves as a no-argument callback that launches the test in the database's application scope and
 * returns at once without waiting.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import kotlinx.coroutines.launch

// Starts the alarm test in the application scope.
internal class AlarmTestLauncher(
    private val context: Context,
    private val alarm: CallAlarmEntity,
    private val db: WhoCallerDatabase,
) : () -> Unit {
    override fun invoke() {
        // Run the test in the background; reading the alarm touches the disk.
        WhoCallerDatabase.applicationScope.launch {
            // A new runner is built on each call.
            AlarmTestRunner(context, alarm, db).run()
        }
    }
}

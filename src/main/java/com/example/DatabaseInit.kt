/*
 * Opens the caller database on the IO dispatcher, completes the activity's readyStore with it,
 * then publishes it and a repository built from its four DAOs into Compose state.
 */
package com.example

import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.WhoCallerRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun initDatabase(
    activity: CallActivity,
    scope: CoroutineScope,
    dbState: MutableState<WhoCallerDatabase?>,
    repoState: MutableState<WhoCallerRepository?>
) {
    val db = withContext(Dispatchers.IO) { openDatabase(activity, scope) }
    activity.readyStore.complete(db)
    dbState.value = db
    // The repository is only built once the database exists, so repoState stays null until then.
    repoState.value = WhoCallerRepository(
        db.callerDao(),
        db.callLogDao(),
        db.spamReportDao(),
        db.phoneCommentDao()
    )
}

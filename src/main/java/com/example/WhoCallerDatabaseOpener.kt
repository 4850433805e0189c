/*
 * Returns WhoCallerDatabase.getDatabase for the activity's application context and the given
 * scope.
 */
package com.example

import com.example.data.db.WhoCallerDatabase
import kotlinx.coroutines.CoroutineScope

internal fun CallActivity.openWhoCallerDatabase(scope: CoroutineScope): WhoCallerDatabase =
    WhoCallerDatabase.getDatabase(applicationContext, scope)

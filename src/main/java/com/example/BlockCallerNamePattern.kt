/*
 * Saves a name pattern to user preferences and logs the call as blocked, waiting for the
 * repository before either write.
 */
package com.example

import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.repository.UserPreferencesRepository

/** Adds a blocked name pattern and records a blocked entry in the call log. */
suspend fun blockCallerNamePattern(
  activity: CallActivity,
  prefs: UserPreferencesRepository,
  pattern: String,
  summaryPhone: String,
  resolvedDisplayName: String,
) {
  val repo = activity.awaitRepository()
  prefs.addBlockedNamePattern(pattern)
  // Stamped with the current wall-clock time; isSpam stays false for a name-pattern block.
  repo.addCallLog(
    CallLogEntity(
      phone = summaryPhone,
      callerName = resolvedDisplayName,
      callType = CallType.BLOCKED,
      timestamp = System.currentTimeMillis(),
      isSpam = false,
    ),
  )
}

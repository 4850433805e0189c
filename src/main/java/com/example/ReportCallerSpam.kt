/*
 * Waits for the repository, then files a spam report with a fixed reason label.
 */
package com.example

/** Reports the caller's number as spam. */
suspend fun reportCallerSpam(activity: CallActivity, summaryPhone: String, resolvedDisplayName: String) {
  val repo = activity.awaitRepository()
  repo.reportSpam(summaryPhone, resolvedDisplayName, category = "User Reported", comment = null, reporterName = null)
}

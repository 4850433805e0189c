/*
 * Posts an action on the IO dispatcher, resolving the session token once so that every retry
 * reuses the same token.
 */
package com.example.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun StaffSyncService.postForResult(
    sessionToken: String,
    action: String,
    bodyJson: JSONObject,
    parse: (JSONObject) -> Any?
): Result<Any?> = withContext(Dispatchers.IO) {
    val token = resolveSessionToken(sessionToken)
    // The lambda ignores retryWithBackoff's argument.
    retryWithBackoff { _ -> postForResultAttempt(action, bodyJson, token, parse) }
}

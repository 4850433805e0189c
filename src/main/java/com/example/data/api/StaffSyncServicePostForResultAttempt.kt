/*
 * Makes one blocking POST for an action and hands the status code and body text to readReply with
 * the caller's parser.
 */
package com.example.data.api

import com.example.util.SafeLog
import org.json.JSONObject

internal suspend fun StaffSyncService.postForResultAttempt(
    action: String,
    bodyJson: JSONObject,
    token: String,
    parse: (JSONObject) -> Any?
): Result<Any?> = try {
    val request = postRequest(action, bodyJson, token)
    // use closes the response once it has been read; a missing body is read as empty text.
    client.newCall(request).execute().use { response ->
        readReply(response.code, response.body?.string().orEmpty(), parse)
    }
} catch (e: Exception) {
    SafeLog.e("StaffSyncService", "$action could not be reached: ${e.message}")
    Result.failure(StaffSyncException(StaffSyncFailure.OFFLINE, serverDetail = e.message ?: "Team records unreachable"))
}

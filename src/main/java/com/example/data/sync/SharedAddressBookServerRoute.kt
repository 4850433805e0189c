/*
 * Builds the authenticated POST request for the shared address book action and turns its JSON
 * reply into uniform contact rows. buildRequest serializes buildPayload's object as a UTF-8 JSON
 * body. parseContacts reads the response on its own and degrades any bad input to an empty or
 * shorter list instead of throwing.
 */
package com.example.data.sync

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Action contract for `get_shared_address_book`.
 */
object SharedAddressBookServerRoute {
    const val ACTION = "get_shared_address_book"
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    fun buildRequest(
        baseUrl: String,
        userPhone: String,
        userEmail: String,
        sessionToken: String,
    ): Request {
        val body = buildPayload(userPhone = userPhone, userEmail = userEmail)
            .toString()
            .toRequestBody(JSON_MEDIA_TYPE)
        return Request.Builder()
            .url("$baseUrl?action=$ACTION")
            .post(body)
            .apply {
                // A blank token sends the request with no auth headers; otherwise the same token
                // goes in both headers.
                if (sessionToken.isNotBlank()) {
                    header("Authorization", "Bearer $sessionToken")
                    header("X-App-Token", sessionToken)
                }
            }
            .build()
    }

    fun buildPayload(
        userPhone: String,
        userEmail: String,
    ): JSONObject {
        return JSONObject().apply {
            put("userPhone", userPhone)
            put("userEmail", userEmail)
        }
    }

    fun parseContacts(responseBody: String?): List<JSONObject> {
        val raw = responseBody?.trim().orEmpty()
        if (raw.isEmpty()) return emptyList()
        // An unparseable body yields an empty list rather than an exception, so a malformed reply
        // looks the same as having no contacts.
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList()
        // A missing success flag counts as success; only an explicit false discards the reply.
        if (!root.optBoolean("success", true)) return emptyList()
        val contacts = root.optJSONArray("contacts") ?: return emptyList()
        val parsed = mutableListOf<JSONObject>()
        for (index in 0 until contacts.length()) {
            // Entries that are not objects are skipped, so the result can be shorter than the
            // array.
            val row = contacts.optJSONObject(index) ?: continue
            parsed.add(
                JSONObject().apply {
                    put("phone", row.textOf("phone"))
                    put("name", row.textOf("name"))
                    put("staff_parent_phone", row.textOf("staff_parent_phone"))
                    put("workflow_status", row.textOf("workflow_status"))
                },
            )
        }
        return parsed
    }

    private fun JSONObject.textOf(key: String): String {
        val value = opt(key)
        // Missing keys and JSON null both become "", so every row carries all four keys as
        // strings; a numeric phone such as 5551234 becomes "5551234".
        return if (value == null || value == JSONObject.NULL) "" else value.toString()
    }
}

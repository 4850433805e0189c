/*
 * Sends a named action with a JSON body and suspends until the reply arrives.
 */
package com.example.data.api

import org.json.JSONObject

interface FamilyDirectoryTransport {
    suspend fun post(action: String, body: JSONObject): FamilyDirectoryReply
}

/*
 * Holds one audit record and converts it to and from a JSONObject, using the same ten field names
 * in both directions. The defaults supply a random UUID id, the current time, a formatted time
 * derived from that timestamp, empty strings and the status VALIDATED. fromJson reuses those
 * defaults for missing fields, except formattedTime, which becomes empty rather than being
 * recomputed from the timestamp.
 */
package com.example.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.json.JSONObject

/**
 * Represents a single immutable audit trail entry.
 */
data class AuditLogEntry(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val formattedTime: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(timestamp)),
    val action: AuditActionType,
    val entityType: String,
    val entityId: String,
    val details: String = "",
    val deviceId: String = "",
    val userPhone: String = "",
    val status: String = "VALIDATED"
) {
    /**
     * The action is written by its enum name so that fromJson can read it back with valueOf.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("timestamp", timestamp)
            put("formattedTime", formattedTime)
            put("action", action.name)
            put("entityType", entityType)
            put("entityId", entityId)
            put("details", details)
            put("deviceId", deviceId)
            put("userPhone", userPhone)
            put("status", status)
        }
    }

    companion object {
        fun fromJson(json: JSONObject): AuditLogEntry {
            // A missing action key reads as SYSTEM_INTEGRITY_CHECK directly, without reaching the
            // fallback below.
            val actionStr = json.optString("action", AuditActionType.SYSTEM_INTEGRITY_CHECK.name)
            // Unknown action names fall back to SYSTEM_INTEGRITY_CHECK
            val actionType = try {
                AuditActionType.valueOf(actionStr)
            } catch (e: Exception) {
                AuditActionType.SYSTEM_INTEGRITY_CHECK
            }
            
            // A missing id or timestamp produces a fresh UUID or the current time, so parsing the
            // same incomplete JSON twice yields entries that are not equal.
            return AuditLogEntry(
                id = json.optString("id", UUID.randomUUID().toString()),
                timestamp = json.optLong("timestamp", System.currentTimeMillis()),
                formattedTime = json.optString("formattedTime", ""),
                action = actionType,
                entityType = json.optString("entityType", ""),
                entityId = json.optString("entityId", ""),
                details = json.optString("details", ""),
                deviceId = json.optString("deviceId", ""),
                userPhone = json.optString("userPhone", ""),
                status = json.optString("status", "VALIDATED")
            )
        }
    }
}

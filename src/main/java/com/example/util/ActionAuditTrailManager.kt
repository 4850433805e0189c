/*
 * Keeps an encrypted, pruned log of app actions and lets callers publish, check, read and export
 * it. Every public method first calls init, which fetches a passphrase, loads the native library,
 * opens the SQLCipher helper and records a startup event. If the passphrase cannot be fetched,
 * dbHelper stays null and the next call tries init again. logEvent publishes each entry to
 * lastAuditEvent at once and writes it to the table on an IO coroutine, so the flow can show an
 * event before it is stored. Reads run on the caller's thread and fall back to permissive defaults
 * on any failure.
 */
package com.example.util

import android.content.ContentValues
import android.content.Context
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encrypted on-device audit trail of app actions.
 * Events are kept in a SQLCipher database and the latest one is published as a flow.
 */
object ActionAuditTrailManager {
    private const val DB_NAME = "whocaller_action_audit_trail.db"
    private const val DB_VERSION = 1
    private const val TABLE_NAME = "audit_trail_events"
    private const val TAG = "ActionAuditTrail"

    /**
     * Set once by init; while it is null, every read and write returns early.
     */
    private var dbHelper: AuditDbHelper? = null
    /**
     * Later calls check this only to see whether the store is open; the helper itself receives the
     * UTF-8 bytes of the same string.
     */
    private var auditPassphrase: String? = null
    /**
     * SupervisorJob stops one failed write from cancelling the scope, so later logEvent launches
     * still run.
     */
    private val auditScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Set by init and copied into every entry; it stays empty until an init succeeds.
     */
    private var cachedDeviceId = ""

    /**
     * Holds only the newest entry; a new collector gets the current value, not earlier ones.
     */
    private val _lastAuditEvent = MutableStateFlow<AuditLogEntry?>(null)
    val lastAuditEvent: StateFlow<AuditLogEntry?> = _lastAuditEvent.asStateFlow()

    @Synchronized
    fun init(context: Context) {
        // Makes init idempotent. It also ends the nested init call that logEvent makes while
        // recording the startup event below. @Synchronized lets that call re-enter on the same
        // thread.
        if (dbHelper != null) return
        val passphrase = try {
            SecurePreferencesVault.getOrCreateDatabasePassphrase(context.applicationContext).value
        } catch (e: Exception) {
            SafeLog.w(TAG, "The audit trail was not opened: the encrypted store is unavailable")
            null
        }
        // A failed passphrase lookup leaves every field unset, so the store stays closed and later
        // calls retry.
        if (passphrase == null) return
        auditPassphrase = passphrase
        // The native library must be loaded before the helper can open the encrypted file.
        System.loadLibrary("sqlcipher")
        // Assigned before the startup event, so that event's nested init returns at once.
        dbHelper = AuditDbHelper(context.applicationContext, passphrase.toByteArray(Charsets.UTF_8))
        // If the lookup throws, the placeholder id is used and init still finishes.
        cachedDeviceId = try {
            LicenseSecurityManager.getHardwareDeviceId(context)
        } catch (e: Exception) {
            "UNKNOWN_DEVICE"
        }

        // Record system initialization event
        logEvent(
            context = context,
            action = AuditActionType.SYSTEM_INTEGRITY_CHECK,
            entityType = "APP_STARTUP",
            entityId = "INIT",
            details = "Audit trail initialized successfully"
        )
    }

    /**
     * Records an audit event, publishes it and stores it in the background.
     */
    fun logEvent(
        context: Context,
        action: AuditActionType,
        entityType: String,
        entityId: String,
        details: String = "",
        userPhone: String = ""
    ) {
        // If the store cannot be opened, the event is dropped entirely and is not even published
        // to the flow.
        init(context)
        if (auditPassphrase == null) return

        val now = System.currentTimeMillis()
        val eventId = UUID.randomUUID().toString()
        // A new formatter per call, because SimpleDateFormat instances are not meant to be shared
        // across threads; it formats in the device's default time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        val formattedTime = dateFormat.format(Date(now))

        val entry = AuditLogEntry(
            id = eventId,
            timestamp = now,
            formattedTime = formattedTime,
            action = action,
            entityType = entityType,
            entityId = entityId,
            details = details,
            deviceId = cachedDeviceId,
            userPhone = userPhone,
            status = "VALIDATED"
        )

        // Broadcast to active listeners immediately
        _lastAuditEvent.value = entry

        // Save to the encrypted local database
        auditScope.launch {
            try {
                // The database is opened on this IO thread; if the helper is missing, the write is
                // skipped silently.
                val db = dbHelper?.writableDatabase ?: return@launch
                val values = ContentValues().apply {
                    put("id", entry.id)
                    put("timestamp", entry.timestamp)
                    put("formatted_time", entry.formattedTime)
                    put("action", entry.action.name)
                    put("entity_type", entry.entityType)
                    put("entity_id", entry.entityId)
                    put("details", entry.details)
                    put("device_id", entry.deviceId)
                    put("user_phone", entry.userPhone)
                    put("status", entry.status)
                }
                // Ids are fresh random UUIDs, so REPLACE only matters if one id is written twice,
                // and then the newer row wins. The delete after it keeps the 5000 newest rows by
                // timestamp, so the 5001st insert removes the oldest row.
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                
                // Keep only the last 5000 events
                db.execSQL("DELETE FROM $TABLE_NAME WHERE id NOT IN (SELECT id FROM $TABLE_NAME ORDER BY timestamp DESC LIMIT 5000)")
                
                SafeLog.d(TAG, "Logged audit event: $action on $entityType:$entityId at $formattedTime")
            } catch (e: Exception) {
                // Failures are only logged, and the entry is already on the flow, so the flow and
                // the table can disagree.
                SafeLog.w(TAG, "Failed to write audit event: ${e.message}")
            }
        }
    }

    /**
     * Whether the most recent recorded action for the entity is the expected one.
     * Returns true when nothing is recorded or the store is unavailable.
     */
    fun validateActionAgainstHistory(
        context: Context,
        entityType: String,
        entityId: String,
        expectedAction: AuditActionType
    ): Boolean {
        init(context)
        try {
            if (auditPassphrase == null) return true
            // Both guards return true, so a store that never opened never blocks the action being
            // checked.
            val db = dbHelper?.writableDatabase ?: return true
            
            // Only the newest row for the pair is read. If an entity logged A and then B,
            // expecting A gives false.
            val cursor = db.rawQuery(
                "SELECT action FROM $TABLE_NAME WHERE entity_type = ? AND entity_id = ? ORDER BY timestamp DESC LIMIT 1",
                arrayOf(entityType, entityId)
            )
            
            cursor.use {
                if (it.moveToFirst()) {
                    val lastAction = it.getString(0)
                    // Returning from inside use still closes the cursor.
                    return lastAction == expectedAction.name
                }
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "Failed validating audit action: ${e.message}")
        }
        // Reached when no row matched or a query threw, so an entity with no history passes.
        return true
    }

    /**
     * Fetches the most recent events, newest first.
     */
    fun getRecentEvents(context: Context, limit: Int = 100): List<AuditLogEntry> {
        init(context)
        val events = mutableListOf<AuditLogEntry>()
        try {
            if (auditPassphrase == null) return emptyList()
            val db = dbHelper?.writableDatabase ?: return emptyList()
            val cursor = db.rawQuery(
                "SELECT id, timestamp, formatted_time, action, entity_type, entity_id, details, device_id, user_phone, status FROM $TABLE_NAME ORDER BY timestamp DESC LIMIT ?",
                arrayOf(limit.toString())
            )
            
            cursor.use {
                while (it.moveToNext()) {
                    val actionName = it.getString(3)
                    // A stored name that is no longer in the enum reads as SYSTEM_INTEGRITY_CHECK
                    // instead of failing the whole read.
                    val actionType = try {
                        AuditActionType.valueOf(actionName)
                    } catch (e: Exception) {
                        AuditActionType.SYSTEM_INTEGRITY_CHECK
                    }
                    
                    // Null details, device and phone columns become empty text, and a null status
                    // becomes "VALIDATED".
                    events.add(
                        AuditLogEntry(
                            id = it.getString(0),
                            timestamp = it.getLong(1),
                            formattedTime = it.getString(2),
                            action = actionType,
                            entityType = it.getString(4),
                            entityId = it.getString(5),
                            details = it.getString(6) ?: "",
                            deviceId = it.getString(7) ?: "",
                            userPhone = it.getString(8) ?: "",
                            status = it.getString(9) ?: "VALIDATED"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // If a row fails partway through, the rows already read are still returned.
            SafeLog.w(TAG, "Failed reading audit events: ${e.message}")
        }
        return events
    }

    /**
     * Exports recent audit events as a JSON document.
     */
    fun exportAuditTrailJson(context: Context, limit: Int = 500): String {
        // Rows arrive newest first, and the array keeps that order. A closed store gives
        // totalEvents 0 and an empty array, still with success true.
        val events = getRecentEvents(context, limit)
        val array = JSONArray()
        events.forEach { array.put(it.toJson()) }
        val root = JSONObject().apply {
            put("success", true)
            put("totalEvents", events.size)
            put("exportedAt", System.currentTimeMillis())
            put("events", array)
        }
        // Pretty-printed with a two-space indent.
        return root.toString(2)
    }

    private class AuditDbHelper(context: Context, password: ByteArray) : SQLiteOpenHelper(context.applicationContext, DB_NAME, password, null, DB_VERSION, 0, null, null, false) {
        override fun onCreate(db: SQLiteDatabase) {
            // Runs only when the file is first created; id is the key that the conflict-replace
            // insert matches on.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                    id TEXT PRIMARY KEY,
                    timestamp INTEGER NOT NULL,
                    formatted_time TEXT NOT NULL,
                    action TEXT NOT NULL,
                    entity_type TEXT NOT NULL,
                    entity_id TEXT NOT NULL,
                    details TEXT,
                    device_id TEXT,
                    user_phone TEXT,
                    status TEXT
                )
            """.trimIndent())
            // Supports the newest-first ordering used by pruning and by reads.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_time ON $TABLE_NAME(timestamp DESC)")
            // Supports validateActionAgainstHistory's lookup by entity type and id.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_entity ON $TABLE_NAME(entity_type, entity_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_audit_action ON $TABLE_NAME(action)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }
}

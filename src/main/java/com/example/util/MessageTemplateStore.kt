/*
 * Keeps the user's quick reply templates as one JSON array string under a single key in a
 * preferences file from SecurePreferencesVault. Reading goes through readAll and then decode. Save
 * and delete hold the writer mutex while they read the whole list, change it, encode it and put it
 * back. A failure to read, parse or write is logged, and then either an empty list comes back or
 * the write is dropped; no exception reaches the caller. The two place-id helpers are pure string
 * functions and never touch the file.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The reply messages the user keeps for one tap. Every message is kept on the phone, in an
 * encrypted preferences file, as one JSON array.
 *
 * [locationIdsOf] and [bodyForLocationIds] turn a comma-separated body into its list of place ids
 * and back.
 */
object MessageTemplateStore {

    private const val TAG = "MessageTemplateStore"

    /**
     * Stored data is found only by this file name and key, so renaming either makes earlier
     * templates read as absent, which gives an empty list.
     */
    private const val PREFS_NAME = "whocaller_quick_templates"
    private const val KEY_TEMPLATES = "quick_templates"

    /**
     * These JSON field names are shared by encode and decode, so changing one strands entries that
     * were written under the old name.
     */
    private const val KEY_ID = "id"
    private const val KEY_TITLE = "title"
    private const val KEY_BODY = "body"
    private const val KEY_KIND = "kind"

    /**
     * Every message the user has kept, in the order they were kept. A store that cannot be read
     * yields an empty list.
     */
    suspend fun templates(context: Context): List<QuickTemplate> = withContext(Dispatchers.IO) {
        readAll(context)
    }

    /**
     * Keep [template], over the one that had the same id if there is one, or after every message
     * kept so far if not. Run off the main thread: it rewrites the whole file.
     */
    suspend fun save(context: Context, template: QuickTemplate) = withContext(Dispatchers.IO) {
        writer.withLock {
            val all = (readKept(context) ?: return@withLock).toMutableList()
            // For example, with [a, b] kept, saving a new b replaces index 1 and gives [a, new b];
            // saving c appends it and gives [a, b, c]. The order is kept either way.
            val existing = all.indexOfFirst { it.id == template.id }
            if (existing >= 0) all[existing] = template else all += template
            writeAll(context, all)
        }
    }

    /**
     * Forget the message with this id. Safe to call when there is no such message.
     */
    suspend fun delete(context: Context, id: String) = withContext(Dispatchers.IO) {
        writer.withLock {
            // An id that matches nothing leaves the list unchanged, but it is still written back.
            val all = (readKept(context) ?: return@withLock).filter { it.id != id }
            writeAll(context, all)
        }
    }

    /**
     * The place ids in a comma-separated [body]: each one trimmed, blanks and repeats left out.
     */
    fun locationIdsOf(body: String): List<String> =
        body.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    /**
     * Join place [ids] back into a comma-separated body. The inverse of [locationIdsOf]: each id is
     * trimmed, and blanks and repeats are left out.
     */
    fun bodyForLocationIds(ids: List<String>): String =
        ids.map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString(",")

    private fun readAll(context: Context): List<QuickTemplate> = readKept(context) ?: emptyList()

    /** The kept messages, or null when the file could not be read. */
    private fun readKept(context: Context): List<QuickTemplate>? {
        val written = try {
            SecurePreferencesVault.getEncryptedPrefs(context.applicationContext, PREFS_NAME)
                .getString(KEY_TEMPLATES, null)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The kept messages could not be read from the phone", e)
            return null
        }
        // A null value means nothing has been saved under the key yet.
        return if (written == null) emptyList() else decode(written)
    }

    private fun writeAll(context: Context, templates: List<QuickTemplate>) {
        try {
            SecurePreferencesVault.getEncryptedPrefs(context.applicationContext, PREFS_NAME)
                .edit()
                .putString(KEY_TEMPLATES, encode(templates))
                .apply()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The kept messages could not be written to the phone", e)
        }
    }

    /**
     * The kind is stored by its enum name, so renaming a TemplateKind constant makes older entries
     * decode as TEXT through kindOf.
     */
    internal fun encode(templates: List<QuickTemplate>): String {
        val array = JSONArray()
        templates.forEach { template ->
            array.put(
                JSONObject().apply {
                    put(KEY_ID, template.id)
                    put(KEY_TITLE, template.title)
                    put(KEY_BODY, template.body)
                    put(KEY_KIND, template.kind.name)
                },
            )
        }
        return array.toString()
    }

    /**
     * Malformed JSON drops the whole list, while a bad single entry only skips that entry. For
     * example, [{"id":" a ","title":" T "}, 5, {"title":"x"}] yields one template: id "a", title
     * "T", body "" and kind TEXT, because optString gives "" for a missing field and valueOf
     * rejects "". The body is not trimmed, so spacing inside a body survives a round trip.
     */
    internal fun decode(written: String): List<QuickTemplate> {
        val decoded = mutableListOf<QuickTemplate>()
        try {
            val array = JSONArray(written)
            for (i in 0 until array.length()) {
                val entry = array.optJSONObject(i) ?: continue
                // An entry without an id is dropped.
                val id = entry.optString(KEY_ID).trim()
                if (id.isEmpty()) continue
                decoded += QuickTemplate(
                    id = id,
                    title = entry.optString(KEY_TITLE).trim(),
                    body = entry.optString(KEY_BODY),
                    kind = kindOf(entry.optString(KEY_KIND)),
                )
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The kept messages could not be read back", e)
            return emptyList()
        }
        return decoded
    }

    /**
     * Read a kind back from the phone. Anything that is not a kind this build knows becomes
     * [TemplateKind.TEXT] rather than an error.
     */
    private fun kindOf(written: String): TemplateKind = try {
        // valueOf throws for an empty or unknown name, and the catch turns that into TEXT.
        TemplateKind.valueOf(written.trim())
    } catch (e: Exception) {
        TemplateKind.TEXT
    }

    /**
     * Every writer waits its turn here. Two of them reading and each putting back their own copy
     * would lose the change written first. Serialising them keeps both.
     */
    private val writer = Mutex()
}

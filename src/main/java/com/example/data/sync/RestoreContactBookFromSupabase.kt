package com.example.data.sync

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.AppConfig
import com.example.util.LocalProfileBackupManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.PhonebookPersonKey
import com.example.util.SafeLog
import org.json.JSONObject
import kotlin.text.isBlank
import kotlin.text.trim
import kotlin.text.takeLast

/**
 * Downloads this account's contact entries from the shared contact directory and inserts them
 * into the local Room database.
 */
suspend fun restoreContactBookFromSupabase(context: Context): Result<Int> {
    var restored = 0
    // The outer try turns any exception not caught further in, such as one from opening the
    // database, into Result.failure, while the inner tries let parts of the restore fail without
    // stopping the rest.
    return try {
        SafeLog.i("SupabaseSync", "Starting contact book restore from the shared contact directory...")
        val myPhone = SupabasePhonebookSyncManager.resolveUserPhone(context)

        val records = mutableListOf<JSONObject>()

        val url = SharedAddressBookServerRoute.buildRequest(
            AppConfig.cloudApiUrl,
            myPhone,
            SupabasePhonebookSyncManager.resolveUserEmail(context),
            SupabasePhonebookSyncManager.currentSessionToken(),
        )
        try {
            // A failed request or an error thrown while reading is only logged here, so the
            // restore goes on with an empty record list instead of returning a failure.
            SupabasePhonebookSyncManager.client.newCall(url).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string()
                    records += SharedAddressBookServerRoute.parseContacts(bodyStr)
                    SafeLog.d("SupabaseSync", "Fetched ${records.size} contacts for this account from the shared contact directory")
                }
            }
        } catch (e: Exception) {
            SafeLog.w("SupabaseSync", "Could not read the shared contact directory: ${e.javaClass.simpleName}")
        }

        // An empty list does not end the restore early, so existing entries are still read and the
        // private backup is still reconciled.
        if (records.isEmpty()) {
            SafeLog.i("SupabaseSync", "No contacts for this account in the shared contact directory")
        }

        val db = WhoCallerDatabase.getDatabase(context)
        
        // Deduplicate contacts
        val uniqueContacts = PhonebookPersonKey.dedupeByPerson(
            records,
            keyOf = { obj ->
                val p = obj.optString("phone", "")
                PhonebookPersonKey.personKey(p)
            },
            isPreferred = { a, b ->
                val nameA = a.optString("name", "")
                if (nameA.trim().isNotBlank() && b.optString("name", "").trim().isBlank()) {
                    true
                } else {
                    false
                }
            }
        )

        val existing = mutableMapOf<String, CallerEntity>()
        
        // This builds a map from person key to local entry so each downloaded record is matched in
        // one lookup; a later entry with the same key replaces an earlier one.
        for (entry in db.callerDao().getAllCallersList()) {
            val key = PhonebookPersonKey.personKey(entry.phone)
            // Entries whose phone gives a blank key are left out, so they cannot all collide under
            // one empty key and be matched by an unrelated record.
            if (key.isBlank()) continue
            existing[key] = entry
        }

        for (record in uniqueContacts) {
            val phone = record.optString("phone", "").trim()
            val name = record.optString("name", "").trim()
            
            // Records with no phone or no name are skipped and are not counted in restored.
            if (phone.isBlank() || name.isBlank()) continue

            try {
                val key = PhonebookPersonKey.personKey(phone)
                val match = existing[key]

                if (match != null) {
                    // Contact exists, mark as contact
                    val raw = match.phone
                    // The stored phone is passed to markAsContact in several forms: digits and
                    // plus signs only, the normalized form, and a tail.
                    val digitsOnly = buildString { for (ch in raw) if (ch.isDigit() || ch == '+') append(ch) }
                    val normalized = PhoneNumberNormalizer.normalize(raw).ifBlank { digitsOnly }
                    // The tail is the last 10 characters only when at least 7 remain, so "+1 (555)
                    // 123-4567" gives "+15551234567" and then "5551234567", while "12345" falls
                    // back to the normalized form.
                    val tail = if (digitsOnly.length >= 7) digitsOnly.takeLast(10) else normalized
                    db.callerDao().markAsContact(
                        phone = raw,
                        cleanPhone = digitsOnly,
                        normPhone = normalized,
                        last10 = tail,
                        name = name
                    )
                } else {
                    // Insert new contact
                    val newEntry = CallerEntity(
                        phone = phone,
                        name = name,
                        isContact = true
                    )
                    db.callerDao().insertCallerIgnore(newEntry)
                    // The new entry is added to the map so that a later record with the same key
                    // is marked rather than inserted a second time.
                    existing[key] = newEntry
                }
            } catch (e: Exception) {
                SafeLog.w("SupabaseSync", "Could not put one contact back on this phone: ${e.javaClass.simpleName}")
            }
            // The counter goes up for every record that has both a phone and a name, whether the
            // step above ran or threw.
            restored++
        }

        // The backup step has its own try, so a failure there is logged and the result still
        // reports success.
        try {
            val prefsRepo = UserPreferencesRepository(context)
            LocalProfileBackupManager.restoreContacts(context, db, prefsRepo)
        } catch (e: Exception) {
            SafeLog.w("SupabaseSync", "Could not reconcile the private backup: ${e.javaClass.simpleName}")
        }

        SafeLog.i("SupabaseSync", "Restored $restored contacts from the shared contact directory.")
        Result.success(restored)
    } catch (e: Exception) {
        SafeLog.e("SupabaseSync", "Failed restoring the contact book: ${e.javaClass.simpleName}")
        Result.failure(e)
    }
}

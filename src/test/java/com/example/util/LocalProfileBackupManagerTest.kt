/*
 * The profile backup job's guard rails: nothing is backed up to the cloud before the person
 * agrees, the backup file on the phone is sealed (not readable as plain JSON) yet reads back
 * whole, and the cloud copy holds only the parts the person agreed to share.
 */
package com.example.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.repository.ContactsBackupConsentScope
import com.example.testutil.FreshInstall
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalProfileBackupManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FreshInstall.reset()
    }

    @Test
    fun onlyAgreedPartsOfASealedBackupLeaveThePhone() {
        assertNull(LocalProfileBackupManager.grantedBackupScope(context))
        context.getSharedPreferences("venom_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("contacts_backup_consent_granted", true)
            .putString("contacts_backup_consent_scope", "PROFILE")
            .commit()
        assertEquals(ContactsBackupConsentScope.PROFILE, LocalProfileBackupManager.grantedBackupScope(context))

        val backup = JSONObject().put("profilePhone", "+919876543210")
            .put("callers", JSONArray().put(JSONObject().put("phone", "+911234567890")))
            .put("preferences", JSONObject())
        val file = File(LocalProfileBackupManager.getSecureBackupDir(context), "test_backup.json")
        LocalProfileBackupManager.writeSecureBackupJson(context, file, backup.toString())
        assertFalse(file.readText().contains("+919876543210"))
        val read = JSONObject(LocalProfileBackupManager.readBackupJsonString(context, file))

        val shared = LocalProfileBackupManager.keepOnlyAgreedParts(read, ContactsBackupConsentScope.PROFILE)
        assertFalse(shared.has("callers"))
        assertTrue(shared.has("preferences"))
        assertEquals("+919876543210", shared.getString("profilePhone"))
    }
}

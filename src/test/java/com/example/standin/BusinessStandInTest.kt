/*
 * The shared CRM book against the backend stand-in through CloudBusinessCrmManager: a contact
 * saved on this phone is in the account's cloud book, comes back in a fresh fetch, goes to the
 * recycle bin and is restored from it.
 */
package com.example.standin

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.BusinessContactEntity
import com.example.ui.components.CrmSharedWorkspaceSync
import com.example.util.CloudBusinessCrmManager
import com.example.util.SessionAuthManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BusinessStandInTest {
    @get:Rule val stand = StandInBackendRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The contact row the stand-in holds for [phoneKey] in any book, once [until] holds for it. */
    private fun cloudRow(phoneKey: String, until: (JSONObject) -> Boolean): JSONObject {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            val row = synchronized(stand.backend.store) { stand.backend.store.crm.values.firstNotNullOfOrNull { it[phoneKey] } }
            if (row != null && until(row)) return row
            Thread.sleep(50)
        }
        throw AssertionError("the cloud book never showed the expected row for $phoneKey")
    }

    @Test
    fun savedContactIsListedRecycledAndRestored() = runBlocking {
        SessionAuthManager._currentUser.value = SessionAuthManager.UserProfile(uid = "uid_1", phoneNumber = "+919876543210")
        CrmSharedWorkspaceSync.setEnabled(context, true)
        val saved = CompletableDeferred<Boolean>()
        CloudBusinessCrmManager.saveContact(
            context, BusinessContactEntity(phone = "+91 99887 76655", name = "Ravi Kumar", company = "Acme Tools"),
            onComplete = { saved.complete(it) },
        )
        assertTrue(withTimeout(10_000) { saved.await() })

        CloudBusinessCrmManager.onUserLogout()
        val listed = CloudBusinessCrmManager.fetchFromCloud(context, force = true)
        assertEquals("Ravi Kumar", listed.single { it.phone.endsWith("9988776655") }.name)

        val phone = listed.single().phone
        CloudBusinessCrmManager.moveToRecycleBin(context, phone)
        cloudRow("9988776655") { it.optBoolean("isDeleted") }
        CloudBusinessCrmManager.restoreFromRecycleBin(context, phone)
        cloudRow("9988776655") { !it.optBoolean("isDeleted") }

        CloudBusinessCrmManager.onUserLogout()
        CloudBusinessCrmManager.fetchFromCloud(context, force = true)
        assertTrue(CloudBusinessCrmManager.businessContacts.value.any { it.phone == phone })
        assertTrue(CloudBusinessCrmManager.recycledContacts.value.none { it.phone == phone })
    }
}

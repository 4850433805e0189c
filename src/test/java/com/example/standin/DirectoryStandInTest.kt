/*
 * The shared caller directory and the profile backup against the backend stand-in through
 * HostingerSyncService: a name one device suggests is found by the next lookup, a spam report
 * raises the number's count, a pushed comment is fetched, and a backup written is read back.
 */
package com.example.standin

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DirectoryStandInTest {
    @get:Rule val stand = StandInBackendRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val phone = "+919876543210"

    @Test
    fun suggestedNameReportAndCommentReachTheNextLookup() = runBlocking {
        assertTrue(HostingerSyncService.suggestCallerName(phone, "Asha Rao").isSuccess)
        assertTrue(HostingerSyncService.pushSpamReportToCloud(phone, "Asha Rao", "Scam", "Asked for an OTP", "Ravi").isSuccess)

        val caller = HostingerSyncService.getCallerFromCloud(phone)!!
        assertEquals("Asha Rao", caller.name)
        assertEquals(1, caller.spamCount)

        val (average, count) = HostingerSyncService.pushCommentToCloud(phone, 4f, "Polite, but pushy", "Ravi", "Asha Rao").getOrThrow()
        assertEquals(4f, average)
        assertEquals(1, count)
        assertEquals(listOf("Polite, but pushy"), HostingerSyncService.fetchCommentsFromCloud(phone).map { it.comment })
    }

    @Test
    fun backupWrittenIsReadBack() = runBlocking {
        val prefs = UserPreferencesRepository(context)
        val data = JSONObject().put("profilePhone", phone).put("callers", JSONArray().put(JSONObject().put("phone", "9123456780")))
        assertTrue(HostingerSyncService.writeCloudPersonalBackup(context, prefs, data))

        val found = HostingerSyncService.readCloudPersonalBackup(context, prefs) as HostingerSyncService.CloudPersonalBackup.Found
        assertEquals("9123456780", found.data.getJSONArray("callers").getJSONObject(0).getString("phone"))
    }
}

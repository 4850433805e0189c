/*
 * Settings, backup and sync jobs reached from MainActivity as a signed-in user reaches them, with
 * the backend stand-in on loopback: the tones chosen in Settings are the ones that sound, the
 * automatic backup switch follows the consent it asks for, a profile backup goes up and comes back,
 * and starred callers reach the account through the local-first queue's drain.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.sync.LocalFirstSyncQueue
import com.example.standin.StandInBackendRule
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.util.AlarmSoundPlayer
import com.example.util.IncomingCallRinger
import com.example.util.LocalProfileBackupManager
import com.example.util.SessionAuthManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1600dp")
class SettingsAccountTest {
    @get:Rule(order = 0) val stand = StandInBackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val db get() = WhoCallerDatabase.getDatabase(app)
    private val phone = "+919000000901"

    /** The app keeps one database for the whole run; what these tests wrote goes with them. */
    @After
    fun clearDatabase() = kotlin.concurrent.thread { db.clearAllTables() }.join()

    /** Opens [tab] for a signed-in user who has granted the essential permissions. */
    private fun onSignedInTab(tab: WhoCallerTab, check: (MainActivity) -> Unit) {
        shadowOf(app).grantPermissions(*ESSENTIAL_PERMISSIONS.toTypedArray())
        SessionAuthManager._currentUser.value =
            SessionAuthManager.UserProfile(uid = "u1", displayName = "Test", phoneNumber = phone, email = "test@example.org")
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it; ViewModelProvider(it)[WhoCallerViewModel::class.java].selectTab(tab) }
            compose.waitForIdle()
            check(activity)
        }
    }

    private fun click(text: String) {
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))
        compose.onNode(hasText(text)).performClick()
        compose.waitForIdle()
    }

    private fun waitFor(what: () -> Boolean) = compose.waitUntil(15_000) { what() }

    private fun consent(choice: String) {
        // A scope agreed before is shown with a tick after its label.
        waitFor { compose.onAllNodes(hasText(choice, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(choice, substring = true)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun theTonesChosenInSettingsAreTheOnesThatSound() = onSignedInTab(WhoCallerTab.SETTINGS) { activity ->
        val callerTone = Uri.parse("content://media/internal/audio/media/41")
        val alarmTone = Uri.parse("content://media/internal/audio/media/42")
        fun pick(row: String, tone: Uri) {
            click(row)
            val asked = shadowOf(activity).nextStartedActivityForResult
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, asked.intent.action)
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
            compose.waitForIdle()
        }
        pick("Caller ringtone", callerTone)
        pick("Alarm tone", alarmTone)
        waitFor { AlarmSoundPlayer.preferredUri(app) == alarmTone }

        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        try {
            assertTrue(IncomingCallRinger.start(app))
            val player = IncomingCallRinger::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }
                .get(IncomingCallRinger) as android.media.MediaPlayer
            assertEquals(DataSource.toDataSource(app, callerTone), shadowOf(player).dataSource)
        } finally {
            IncomingCallRinger.stop()
        }
    }

    @Test
    fun theAutomaticBackupSwitchFollowsTheConsentItAsksFor() = onSignedInTab(WhoCallerTab.SETTINGS) {
        click("Back up automatically every night")
        consent("Share my profile only")
        waitFor { LocalProfileBackupManager.isAutomaticProfileBackupAllowed(app) && stand.backend.store.backups.isNotEmpty() }
        assertFalse(LocalProfileBackupManager.isAutomaticContactsBackupAllowed(app))

        click("Back up automatically every night")
        waitFor { !LocalProfileBackupManager.isAutomaticProfileBackupAllowed(app) }
    }

    @Test
    fun aProfileBackupGoesUpAndComesBack() = onSignedInTab(WhoCallerTab.SETTINGS) {
        runBlocking { db.callLogDao().insertCallLog(CallLogEntity(phone = "+919000000902", callerName = "Lena Patel", callType = CallType.INCOMING)) }
        click("Back up my contact book")
        consent("Share my profile only")
        waitFor { stand.backend.store.backups.values.any { (it.data.optJSONArray("callLogs")?.length() ?: 0) > 0 } }

        // The phone loses its history and its local copy; the cloud copy brings the history back.
        runBlocking { db.callLogDao().clearCallLogs() }
        LocalProfileBackupManager.getSecureBackupDir(app).deleteRecursively()
        click("Restore my profile")
        waitFor { runBlocking { db.callLogDao().getAllCallLogsList() }.any { it.phone == "+919000000902" } }
    }

    @Test
    fun starredCallersReachTheAccountWithoutAnotherChange() {
        app.getSharedPreferences("venom_prefs", android.content.Context.MODE_PRIVATE).edit()
            .putBoolean("contacts_backup_consent_granted", true).putString("contacts_backup_consent_scope", "ALL").commit()
        val callers = listOf("+919000000903", "+919000000904")
        runBlocking { db.callLogDao().clearCallLogs(); callers.forEach { db.callLogDao().insertCallLog(CallLogEntity(phone = it, callerName = "Caller $it", callType = CallType.INCOMING)) } }
        onSignedInTab(WhoCallerTab.CALLS) {
            waitFor { compose.onAllNodes(hasContentDescription("Favourite")).fetchSemanticsNodes().size == 2 }
            // The drain scheduled at start has found nothing and stopped by now.
            Thread.sleep(2 * LocalFirstSyncQueue.QUIET_PERIOD_MILLIS)
            compose.onAllNodes(hasContentDescription("Favourite"))[0].performClick()
            compose.onAllNodes(hasContentDescription("Favourite"))[1].performClick()
            waitFor { stand.backend.store.backups.values.any { (it.data.optJSONArray("favorites")?.length() ?: 0) == 2 } }
        }
    }

    @Test
    fun theCallerIdRowShowsItsStateAndAsksForTheRole() {
        shadowOf(app.getSystemService(android.app.role.RoleManager::class.java)).addAvailableRole(android.app.role.RoleManager.ROLE_CALL_SCREENING)
        onSignedInTab(WhoCallerTab.SETTINGS) {
            click("Your caller ID & spam app: Not set yet")
            val started = generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.action }.toList()
            assertTrue(started.toString(), "android.app.role.action.REQUEST_ROLE" in started)
        }
    }

    @Test
    fun theAiRowOpensItsSettingsWhoseTestCallOpensTheLiveCall() = onSignedInTab(WhoCallerTab.SETTINGS) {
        click("Venom & Spidey AI")
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Test Live Call"))
        compose.onNode(hasText("Test Live Call")).performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasContentDescription("AI Persona Settings")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun theTestCallAnswersWhoIsInMyCalendarFromTheSchedule() = onSignedInTab(WhoCallerTab.SETTINGS) {
        com.example.testutil.SpeechRecogniser.install(app)
        click("Venom & Spidey AI")
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Test Live Call"))
        compose.onNode(hasText("Test Live Call")).performClick()
        // The speech engine comes up, the greeting is spoken, then the call listens.
        waitFor { org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        val mainLooper = shadowOf(android.os.Looper.getMainLooper())
        waitFor { mainLooper.idle(); org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val heard = android.os.Bundle().apply {
            putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Who is in my calendar?"))
        }
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        waitFor { mainLooper.idle(); compose.onAllNodes(hasText("Everything on your calendar", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun settingsPublishesTheProfileAgainUnderTheSignedInName() {
        runBlocking { com.example.data.repository.UserPreferencesRepository(app).setUserProfileHandle("testuser") }
        onSignedInTab(WhoCallerTab.SETTINGS) {
            click("Publish my profile again as @testuser")
            waitFor { stand.backend.store.profiles["testuser"]?.optString("displayName") == "Test" }
        }
    }

    @Test
    fun settingsChangesThePublicProfilesPhoto() {
        runBlocking { com.example.data.repository.UserPreferencesRepository(app).setUserProfileHandle("testuser") }
        val photo = java.io.File(app.cacheDir, "me.png")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo)
        onSignedInTab(WhoCallerTab.SETTINGS) { activity ->
            click("Publish my profile again as @testuser")
            waitFor { stand.backend.store.profiles["testuser"] != null }
            click("Change my profile photo")
            val asked = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            waitFor { stand.backend.store.profiles["testuser"]?.optString("photoUrl").orEmpty().isNotEmpty() }
        }
    }
}

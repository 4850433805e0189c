/*
 * Calls logged through WhoCallerRepository land in the lists the call screens read: an incoming
 * call that lasted no time is filed under the missed calls, an answered one under incoming, and
 * deleting by number removes every entry of that number and no other.
 */
package com.example.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhoCallerRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), WhoCallerDatabase::class.java).build()
    private val repository = WhoCallerRepository(db.callerDao(), db.callLogDao(), db.spamReportDao(), db.phoneCommentDao())

    @After
    fun close() = db.close()

    private fun call(type: CallType, at: Long, seconds: Int, tag: String = "") =
        CallLogEntity(phone = "+919876543210", callerName = "Asha", callType = type, timestamp = at, durationSeconds = seconds, tag = tag)

    @Test
    fun loggedCallsAreGroupedByWhatHappened() = runBlocking {
        repository.addCallLog(call(CallType.INCOMING, at = 1_000L, seconds = 0))
        repository.addCallLog(call(CallType.INCOMING, at = 2_000L, seconds = 45))
        repository.insertCallLogs(listOf(call(CallType.OUTGOING, at = 3_000L, seconds = 20)))

        assertEquals(listOf(1_000L), repository.missedCalls.first().map { it.timestamp })
        assertEquals(listOf(2_000L), repository.incomingCalls.first().map { it.timestamp })
        assertEquals(listOf(3_000L, 2_000L, 1_000L), repository.allCallLogs.first().map { it.timestamp })
    }

    @Test
    fun deletingByNumberTakesEveryEntryOfThatNumber() = runBlocking {
        repository.insertCallLogs(
            listOf(
                call(CallType.INCOMING, at = 1_000L, seconds = 5, tag = "BLOCKED"), call(CallType.OUTGOING, at = 2_000L, seconds = 5),
                call(CallType.OUTGOING, at = 3_000L, seconds = 5).copy(phone = "+919812345670"),
            )
        )

        repository.deleteCallLogsByPhone("9876543210")

        assertEquals(listOf(3_000L), repository.getAllCallLogsList().map { it.timestamp })
    }
}

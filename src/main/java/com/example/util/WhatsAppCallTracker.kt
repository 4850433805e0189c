/*
 * Reads WhatsApp call history from the Room database on the IO dispatcher, and returns zero counts
 * or empty lists when no context or database is available. Every query gets its DAO through
 * openHistory, which finds a context via runningApplication, so calling initialize first is
 * optional.
 */
package com.example.util

import android.content.Context
import com.example.data.dao.WhatsAppCallDao
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.WhatsAppCallEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WhatsAppCallTracker {

    private const val TAG = "WhatsAppCallTracker"
    /**
     * Every list query clamps its limit to 1..500, so a limit of 0 becomes 1 and 10000 becomes
     * 500.
     */
    private const val MAX_RECENT_CALLS = 500

    /**
     * Volatile so that a context set by initialize or cached by runningApplication is seen by IO
     * threads.
     */
    @Volatile private var appContext: Context? = null

    /**
     * Stores a reference to the Application context so the tracker can open the
     * Room database on demand. If initialize has not run yet the tracker falls
     * back to the running application.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    suspend fun channelSummary(sinceMillis: Long, untilMillis: Long): ChannelSummary = withContext(Dispatchers.IO) {
        val dao = openHistory() ?: return@withContext ChannelSummary(0, 0, 0)
        val plain = dao.countByChannelInWindow("whatsapp", sinceMillis, untilMillis)
        val business = dao.countByChannelInWindow("whatsapp_business", sinceMillis, untilMillis)
        // The total is the sum of both channel counts, so 3 plain and 2 business calls give 5.
        ChannelSummary(plain, business, plain + business)
    }

    suspend fun recentCalls(limit: Int): List<WhatsAppCallEntity> = withContext(Dispatchers.IO) {
        val dao = openHistory() ?: return@withContext emptyList()
        dao.getRecentCalls(limit.coerceIn(1, MAX_RECENT_CALLS))
    }

    suspend fun callsInWindow(sinceMillis: Long, untilMillis: Long, limit: Int = MAX_RECENT_CALLS): List<WhatsAppCallEntity> = withContext(Dispatchers.IO) {
        val dao = openHistory() ?: return@withContext emptyList()
        dao.getCallsInWindow(sinceMillis, untilMillis, limit.coerceIn(1, MAX_RECENT_CALLS))
    }

    suspend fun callsOfChannel(channel: String, sinceMillis: Long, untilMillis: Long, limit: Int = MAX_RECENT_CALLS): List<WhatsAppCallEntity> = withContext(Dispatchers.IO) {
        val dao = openHistory() ?: return@withContext emptyList()
        dao.getCallsOfChannelInWindow(channel, sinceMillis, untilMillis, limit.coerceIn(1, MAX_RECENT_CALLS))
    }

    private fun openHistory(): WhatsAppCallDao? {
        val context = runningApplication() ?: return null
        return try {
            WhoCallerDatabase.getDatabase(context).whatsAppCallDao()
        } catch (error: Exception) {
            SafeLog.w(TAG, "The WhatsApp call history could not be opened", error)
            null
        }
    }

    private fun runningApplication(): Context? {
        appContext?.let { return it.applicationContext }
        val application = try {
            // When initialize has not run, the current application is fetched from ActivityThread
            // by reflection, and any failure yields null.
            val activityThread = Class.forName("android.app.ActivityThread")
            activityThread.getDeclaredMethod("currentApplication").invoke(null) as? Context
        } catch (_: Exception) {
            null
        } ?: return null
        // Caches the context found here so later calls skip the reflection.
        appContext = application.applicationContext
        return appContext
    }

    data class ChannelSummary(
        val whatsapp: Int,
        val whatsappBusiness: Int,
        val total: Int,
    )
}

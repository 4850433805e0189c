/*
 * Reads the header and assistant flags on a background coroutine and publishes them as one
 * StateFlow snapshot, which holds the Snapshot defaults until the first read arrives. The first
 * warmUp call starts collection. Later calls do nothing. Collection keeps running after the first
 * read, so later preference changes also replace the snapshot.
 */
package com.example.startup

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * يقرأ إعدادات الترويسة والمساعدين في الخلفية مرة واحدة عند البدء، ويعرضها كلقطة واحدة.
 */
object StartupSettings {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Once set, every later warmUp call returns at once.
     */
    @Volatile
    private var started = false

    /**
     * Readers see these defaults until every preference flow has emitted.
     */
    data class Snapshot(
        val workModeHeaderEnabled: Boolean = false,
        val venomAiMasterEnabled: Boolean = true,
        val spideyAiEnabled: Boolean = true,
        val headerActionIconsCollapsed: Boolean = false,
        val familyVisibleInHeader: Boolean = false,
        val tronAiEnabled: Boolean = true,
    )

    private val _snapshot = MutableStateFlow(Snapshot())
    val snapshot: StateFlow<Snapshot> = _snapshot.asStateFlow()

    fun warmUp(context: Context) {
        if (started) return
        started = true
        /**
         * The application context outlives any Activity passed in, so the coroutine never holds
         * the caller's context.
         */
        val appContext = context.applicationContext
        scope.launch {
            try {
                val repo = UserPreferencesRepository(appContext)
                // تُسوّى إجابات المساعدين أولاً، ثم تُقرأ الإعدادات؛ فشل التسوية لا يوقف القراءة.
                try {
                    repo.settleAssistantDefaults()
                } catch (e: Exception) {
                    SafeLog.w("StartupSettings", "The answers for the assistants could not be settled", e)
                }
                // combine emits only after all five flows have emitted once. Five is the largest
                // typed lambda overload, so the sixth flag is joined by a second combine and
                // copied onto the base snapshot.
                combine(
                    repo.workModeHeaderEnabled,
                    repo.venomAiMasterEnabled,
                    repo.spideyAiEnabled,
                    repo.headerActionIconsCollapsed,
                    repo.familyVisibleInHeader,
                ) { wm, venom, spidey, collapsed, family ->
                    Snapshot(wm, venom, spidey, collapsed, family)
                }
                    .combine(repo.tronAiEnabled) { base, tron ->
                        base.copy(tronAiEnabled = tron)
                    }
                    .collect { _snapshot.value = it }
            } catch (e: Exception) {
                // عند الفشل يبقى _snapshot على القيم الافتراضية.
                SafeLog.w("StartupSettings", "The settings the first frame shows could not be read", e)
            }
        }
    }
}

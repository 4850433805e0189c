/*
 * Runs one cloud name lookup for a call, caches the result and pushes it to whichever caller slot
 * in CallManager this call holds. A timeout or exception during the lookup becomes null, so
 * control always reaches the name rules. A blank resolved name stops the method before anything is
 * cached or shown. The waiting slot is checked before the active one, so a call flagged as
 * incoming-waiting never overwrites the active caller.
 */
package com.example

import android.telecom.Call
import com.example.data.api.HostingerSyncService
import com.example.util.CallNotificationManager
import com.example.util.CallerNameRules
import com.example.util.FastCacheManager
import com.example.util.SafeLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Asks the shared directory for the caller's name (at most 2.5 s), caches the
 * result and updates the waiting or active caller shown for this call.
 */
internal class CloudCallerNameLookup(
    private val cleanPhone: String,
    private val rawPhone: String,
    private val call: Call,
    private val isIncomingWaiting: Boolean,
    private val simSlot: Int,
    private val isOutgoing: Boolean,
    private val subscriptionId: Int,
    private val service: WhoCallerInCallService,
) {
    suspend fun resolveAndShow() {
        val cloudRecord =
            try {
                // withTimeoutOrNull gives null after 2500 ms instead of throwing, so a slow lookup
                // and a missing record both reach the name rules as a null name.
                withTimeoutOrNull(CLOUD_NAME_LOOKUP_TIMEOUT_MS) { HostingerSyncService.getCallerFromCloud(cleanPhone) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SafeLog.w("WhoCallerInCallService", "The shared directory could not be asked", e)
                null
            }

        val resolved = CallerNameRules.displayName(cloudRecord?.name, cleanPhone)
        if (resolved.isBlank()) return

        FastCacheManager.putFastName(cleanPhone, resolved)
        // Caching under the raw form too lets a later read keyed by the unnormalized number find
        // the same name.
        if (rawPhone.isNotBlank()) FastCacheManager.putFastName(rawPhone, resolved)

        // When no call is active and this one is not flagged as waiting, it takes the active slot.
        if (CallManager.waitingCall == call || isIncomingWaiting) {
            CallManager.setCallWaiting(call, cleanPhone, resolved, simSlot, isSpam = false)
        } else if (CallManager.activeCall == call ||
            (CallManager.activeCall == null && !isIncomingWaiting)
        ) {
            CallManager.updateActiveCaller(
                cleanPhone,
                resolved,
                isOutgoing,
                simSlot,
                CallManager.callStartTime.value,
                subscriptionId,
            )
            if (call.state == Call.STATE_RINGING) {
                CallNotificationManager.showIncomingCallNotification(
                    service.applicationContext,
                    cleanPhone,
                    resolved,
                    simSlot,
                )
            }
        }
    }
}

/*
 * Watches call state and re-runs the collector whenever either manager flow changes; test call
 * types skip it.
 */
package com.example

import kotlinx.coroutines.flow.combine

internal suspend fun CallActivity.watchActiveCalls() {
  if (callType?.startsWith("TEST_") == true) return
  combine(CallManager.isCallActive, CallManager.callsList) { active, calls ->
    combineActiveCalls(active, calls)
  }.collect(ActiveCallsCollector(this))
}

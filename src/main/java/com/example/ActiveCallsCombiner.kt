/*
 * Packs the active flag and call list into one pair for the collector.
 */
package com.example

import android.telecom.Call

internal fun combineActiveCalls(active: Boolean, calls: List<Call>) = Pair(active, calls)

/*
 * Keeps a minute-precision clock string for the call-log header and shares it through
 * LocalTronClock. rememberTronClockState holds epoch millis in state. A coroutine sleeps until
 * each minute boundary, then re-reads the system time. tronClockState then formats each new value,
 * and ProvideTronClock exposes the result to descendants.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** 12-hour clock pattern used by the call log header. */
const val CALL_LOG_CLOCK_PATTERN: String = "hh:mm a"

/** Minute-precision clock pattern used when 24-hour time is requested. */
const val CALL_LOG_CLOCK_PATTERN_24_HOUR: String = "HH:mm"

private const val MILLIS_IN_A_MINUTE = 60_000L

/** Ambient clock source; null when no [ProvideTronClock] is installed above. */
val LocalTronClock: ProvidableCompositionLocal<TronClockState?> = compositionLocalOf<TronClockState?> { null }

/**
 * Formats [nowMillis] with the call-log header's 12- or 24-hour clock pattern.
 */
fun formatCallLogClockTime(
    nowMillis: Long,
    is24Hour: Boolean = false,
    timeZone: TimeZone = TimeZone.getDefault(),
    locale: Locale = Locale.getDefault(),
): String {
    val pattern = if (is24Hour) CALL_LOG_CLOCK_PATTERN_24_HOUR else CALL_LOG_CLOCK_PATTERN
    return SimpleDateFormat(pattern, locale).also { formatter ->
        formatter.timeZone = timeZone
    }.format(Date(nowMillis))
}

/**
 * Pure timestamp -> rendered-string conversion, kept separate from the ticker.
 */
fun tronClockState(nowMillis: Long): TronClockState =
    TronClockState(
        nowMillis = nowMillis,
        timeLabel = formatCallLogClockTime(nowMillis),
    )

/**
 * Delay to the next wall-clock minute boundary.
 */
fun callLogClockNextTickDelayMillis(nowMillis: Long): Long {
    // Kotlin's % keeps the dividend's sign, so a pre-1970 time of -5_000 gives -5_000 here and is
    // shifted to 55_000 elapsed.
    val remainder = nowMillis % MILLIS_IN_A_MINUTE
    val elapsedInMinute = if (remainder < 0L) remainder + MILLIS_IN_A_MINUTE else remainder
    // The result always lies between 1 and 60_000: at 125_000 ms, 5_000 have elapsed and 55_000
    // remain, and exactly on a boundary a full minute is returned.
    return MILLIS_IN_A_MINUTE - elapsedInMinute
}

/**
 * Installs one minute-aligned clock ticker around [content] and scopes it
 * to this provider's lifetime.
 */
@Composable
fun ProvideTronClock(content: @Composable () -> Unit = {}) {
    val clockState = rememberTronClockState()
    CompositionLocalProvider(LocalTronClock provides clockState, content = content)
}

/**
 * Reusable call-log clock model. While [enabled], the remembered time is refreshed
 * on every wall-clock minute boundary.
 */
@Composable
fun rememberTronClockState(enabled: Boolean = true): TronClockState {
    val nowMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // The effect is keyed on enabled, so toggling it cancels the running loop and starts a new
    // one; otherwise the loop runs until the composition leaves.
    LaunchedEffect(enabled) {
        if (!enabled) return@LaunchedEffect
        nowMillis.longValue = System.currentTimeMillis()
        var delayMillis = callLogClockNextTickDelayMillis(nowMillis.longValue)
        while (delayMillis > 0L) {
            delay(delayMillis)
            // Reading the real time rather than adding the delay absorbs late wake-ups, so the
            // next delay realigns to the boundary.
            nowMillis.longValue = System.currentTimeMillis()
            delayMillis = callLogClockNextTickDelayMillis(nowMillis.longValue)
        }
    }

    // Reading longValue here subscribes this composition to each tick, and the key rebuilds the
    // formatted state only when the timestamp changes.
    return remember(nowMillis.longValue) {
        tronClockState(nowMillis.longValue)
    }
}

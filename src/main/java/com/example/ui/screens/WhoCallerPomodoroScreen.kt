/*
 * Runs a pomodoro focus timer whose state lives in a PomodoroEngine.Session that is created once
 * per visit and seeded from PomodoroTimerStore. The screen never advances the engine itself. A
 * coroutine polls a snapshot every 250 ms, picks up phase ends to sound a chime and show a
 * message, and publishes the snapshot for drawing. Each button calls one session method and then
 * refresh(), which publishes the snapshot and writes the session's saved state to the store, so
 * the store matches the last user action. When the screen leaves, the state is saved once more and
 * FocusTimerService is reconciled with it at the current time.
 */
package com.example.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.GlassmorphicCard
import com.example.ui.components.TronHudBackground
import com.example.ui.components.TronIcon
import com.example.ui.components.TronIconButton
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody
import com.example.util.PomodoroEngine
import kotlinx.coroutines.delay

/** How often the screen polls the engine and repaints the countdown. */
private const val TICK_MILLIS = 250L

/**
 * The Focus timer: the countdown, the start/pause, start-over and skip buttons, and a panel of
 * plain +/- controls for the work and break lengths.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun WhoCallerPomodoroScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Enabled unconditionally, so the system back gesture always goes through onBack, the same
    // callback the top bar arrow uses, instead of the default back handling.
    BackHandler(enabled = true, onBack = onBack)

    // The effects and click handlers below capture this context to read and write the store, sound
    // the chime and reach the service.
    val context = LocalContext.current
    // Read during composition and used by every theme branch below; the Tron look swaps in a HUD
    // background, transparent containers and gold tints.
    val tron = WhoCallerThemeStyle.isTron()

    // The session is seeded from the shared store and written back to it whenever anything changes.
    val session = remember { restoreSession(context) }

    // This is the copy of the engine's state that the UI draws from, keyed on session so a new
    // session starts with a fresh snapshot. Reading the session directly in composition would not
    // cause redraws, so every change must reach the screen through this state.
    var snapshot by remember(session) { mutableStateOf(session.snapshot()) }
    // Holds the message for the last phase that ended; null means none is shown. It lasts until
    // the next phase end replaces it or Start over clears it.
    var lastCompletion by remember(session) { mutableStateOf<String?>(null) }
    // Must run after every session change made by a click. Without it the tap would take effect,
    // but the display would only catch up on the next poll, and the store would keep the old state
    // if the app died before the screen left.
    fun refresh() {
        snapshot = session.snapshot()
        // Mirror every change to the store.
        PomodoroTimerStore.write(context, session.saveState())
    }

    // Poll the engine every tick; the coroutine is cancelled when this screen leaves the composition.
    LaunchedEffect(session) {
        // The loop ends only by cancellation, which delay() honours, so it stops when the screen
        // leaves or the session key changes.
        while (true) {
            // Taken before consumePhaseEnd on each tick; whatever that call changes is picked up
            // by the next tick's snapshot, 250 ms later.
            val current = session.snapshot()
            // A non-null result is the phase that ended, and each one triggers exactly one chime,
            // one message and one store write below.
            val justFinished = session.consumePhaseEnd()
            if (justFinished != null) {
                // Announce the ended phase, show its message and persist the new state.
                val now = System.currentTimeMillis()
                // The same timestamp goes to the chime and to the message, so both describe the
                // same moment.
                PomodoroChime.announce(context, justFinished, now)
                lastCompletion = PomodoroEngine.endMessage(justFinished, now)
                // Persisted here as well as in refresh(), because a phase end changes the session
                // without any button press.
                PomodoroTimerStore.write(context, session.saveState())
            }
            // Comparing with != means the snapshot type's equals decides when the UI is told about
            // a change.
            if (current != snapshot) snapshot = current
            // A phase end is noticed at most about 250 ms after it happens, since the check runs
            // once per tick.
            delay(TICK_MILLIS)
        }
    }

    // Save the session and bring the background service in line with it as the screen leaves.
    DisposableEffect(session) {
        // Runs once as the screen leaves. The state is read fresh from the session rather than
        // taken from snapshot, so it includes any change since the last poll.
        onDispose {
            val saved = session.saveState()
            PomodoroTimerStore.write(context, saved)
            // The service receives the same saved state the store now holds, together with the
            // moment of leaving.
            FocusTimerService.reconcile(context, saved, System.currentTimeMillis())
        }
    }

    // The primary button's click handler uses this same mapping from state, so the label always
    // names the action a tap will take; FINISHED is treated like IDLE and starts again.
    val primaryLabel = when (snapshot.state) {
        PomodoroEngine.State.RUNNING -> "Pause"
        PomodoroEngine.State.PAUSED -> "Resume"
        PomodoroEngine.State.IDLE, PomodoroEngine.State.FINISHED -> "Start"
    }
    // Every phase other than WORK counts as a break here, matching the skip handler, which calls
    // skipToWork for any non-WORK phase.
    val skipLabel = if (snapshot.phase == PomodoroEngine.Phase.WORK) {
        "Skip to the break"
    } else {
        "Skip to the next stretch"
    }

    // The Box lets the optional HUD background sit under the Scaffold.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Drawn first so it stays behind; in the Tron look the Scaffold and top bar use
        // transparent containers so it shows through.
        if (tron) TronHudBackground(Modifier.fillMaxSize())

        Scaffold(
            containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface,
            topBar = {
                TopAppBar(
                    title = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // Decorative, so it has no content description; the title text beside
                            // it carries the meaning.
                            TronIcon(
                                imageVector = Icons.Default.Timer,
                                contentDescription = null,
                                tint = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary,
                                modifier = Modifier.size(22.dp)
                            )
                            Spacer(Modifier.width(10.dp))
                            // The Tron title is upper case with a glow; the other theme uses a
                            // plain bold title.
                            if (tron) {
                                TronNeonText(
                                    text = "FOCUS TIMER",
                                    color = TronText,
                                    glowColor = TronGold,
                                    style = TronType.displayName.copy(fontSize = AppTokens.Type.titleSm),
                                    glowRadius = 8.dp
                                )
                            } else {
                                Text("Focus Timer", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            }
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back"
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface
                    )
                )
            }
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppTokens.Spacing.screenH),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Card.gap),
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(Modifier.height(AppTokens.Spacing.sm))

                // The countdown.
                GlassmorphicCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShape.card,
                    contentPadding = PaddingValues(horizontal = AppTokens.Card.paddingH, vertical = AppTokens.Card.paddingV)
                ) {
                    // The phase name comes from the engine and is upper-cased only in the Tron
                    // look.
                    if (tron) {
                        TronNeonText(
                            text = PomodoroEngine.phaseName(snapshot.phase).uppercase(),
                            color = TronGold,
                            glowColor = TronGold,
                            style = TronType.hudLabel
                        )
                    } else {
                        Text(
                            text = PomodoroEngine.phaseName(snapshot.phase),
                            fontSize = AppTokens.Type.titleMd,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Spacer(Modifier.height(AppTokens.Spacing.xs))
                    // tnum asks the font for tabular figures, so every digit takes the same width
                    // and the countdown does not shift sideways as it ticks.
                    Text(
                        text = PomodoroEngine.clockText(snapshot.remainingMillis),
                        style = MaterialTheme.typography.displayLarge.copy(fontFeatureSettings = "tnum"),
                        color = if (tron) TronText else MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(Modifier.height(AppTokens.Spacing.xs))
                    // The engine builds this status line from the whole snapshot, not only from
                    // its state.
                    Text(
                        text = PomodoroEngine.stateLine(snapshot),
                        fontSize = AppTokens.Type.bodyMd,
                        color = if (tron) TronTextBody else MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Appears only after a phase has ended during this visit, since lastCompletion
                    // starts as null whenever the screen enters composition.
                    lastCompletion?.let { message ->
                        Spacer(Modifier.height(AppTokens.Spacing.sm))
                        Text(
                            text = message,
                            fontSize = AppTokens.Type.bodyMd,
                            color = if (tron) TronGoldBright else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }

                // Primary controls.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                    verticalAlignment = Alignment.Top
                ) {
                    // The handler reads snapshot, the last published copy, to choose the action,
                    // so a tap between polls acts on the state the user is looking at.
                    Button(
                        onClick = {
                            when (snapshot.state) {
                                PomodoroEngine.State.RUNNING -> session.pause()
                                PomodoroEngine.State.PAUSED -> session.resume()
                                PomodoroEngine.State.IDLE, PomodoroEngine.State.FINISHED -> session.start()
                            }
                            refresh()
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = AppTokens.Spacing.touchTargetMin),
                        shape = AppShape.pill
                    ) {
                        Text(primaryLabel, fontSize = AppTokens.Type.labelLg, fontWeight = FontWeight.SemiBold)
                    }
                    // Start over also clears the completion message; apart from this, only a new
                    // phase end replaces it.
                    OutlinedButton(
                        onClick = {
                            session.reset()
                            lastCompletion = null
                            refresh()
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = AppTokens.Spacing.touchTargetMin),
                        shape = AppShape.pill
                    ) {
                        Text("Start over", fontSize = AppTokens.Type.labelLg, fontWeight = FontWeight.SemiBold)
                    }
                }

                // Secondary control: skip straight to the other phase.
                OutlinedButton(
                    onClick = {
                        if (snapshot.phase == PomodoroEngine.Phase.WORK) session.skipToBreak() else session.skipToWork()
                        refresh()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = AppTokens.Spacing.touchTargetMin),
                    shape = AppShape.pill
                ) {
                    // The label comes from the same phase check that the click handler above uses.
                    Text(skipLabel, fontSize = AppTokens.Type.labelLg, fontWeight = FontWeight.SemiBold)
                }

                // The work and break lengths.
                GlassmorphicCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShape.card,
                    contentPadding = PaddingValues(horizontal = AppTokens.Card.paddingH, vertical = AppTokens.Card.paddingV)
                ) {
                    Text(
                        text = "Your lengths",
                        fontSize = AppTokens.Type.titleSm,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(Modifier.height(AppTokens.Spacing.sm))

                    // Each tap asks for the displayed length plus or minus one, so 25 minutes
                    // becomes a request for 24 or 26. Because refresh() runs right after, the next
                    // tap starts from the new value rather than the old one.
                    LengthRow(
                        label = "Work stretch",
                        minutes = snapshot.workMinutes,
                        decreaseDescription = "Make the work stretch shorter",
                        increaseDescription = "Make the work stretch longer",
                        onDecrease = { session.setWorkMinutes(snapshot.workMinutes - 1); refresh() },
                        onIncrease = { session.setWorkMinutes(snapshot.workMinutes + 1); refresh() }
                    )
                    Spacer(Modifier.height(AppTokens.Spacing.sm))
                    LengthRow(
                        label = "Break",
                        minutes = snapshot.breakMinutes,
                        decreaseDescription = "Make the break shorter",
                        increaseDescription = "Make the break longer",
                        onDecrease = { session.setBreakMinutes(snapshot.breakMinutes - 1); refresh() },
                        onIncrease = { session.setBreakMinutes(snapshot.breakMinutes + 1); refresh() }
                    )

                    Spacer(Modifier.height(AppTokens.Spacing.xs))
                    // The note matches the handlers above, which call the setters whatever the
                    // timer state is.
                    Text(
                        text = "You can change these whenever you like, even while the timer is running.",
                        fontSize = AppTokens.Type.bodyMd,
                        color = if (tron) TronTextBody else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                Spacer(Modifier.height(AppTokens.Spacing.sm))
            }
        }
    }

}

/** One labelled length with explicit − and + controls. */
@Composable
private fun LengthRow(
    label: String,
    minutes: Int,
    decreaseDescription: String,
    increaseDescription: String,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit
) {
    // LengthRow reads the theme itself, so callers pass no colour, and both buttons share this
    // tint.
    val tint = if (WhoCallerThemeStyle.isTron()) TronGoldBright else MaterialTheme.colorScheme.primary
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) takes the spare width, which pushes the two buttons to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                fontSize = AppTokens.Type.bodyLg,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface
            )
            // The minutes are formatted by PomodoroEngine.minutesText rather than printed as a
            // bare number.
            Text(
                text = PomodoroEngine.minutesText(minutes),
                fontSize = AppTokens.Type.bodyMd,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Neither button is ever disabled here, so any limit on the length is left to the session
        // setters that the callbacks call.
        TronIconButton(
            onClick = onDecrease,
            contentDescription = decreaseDescription,
            icon = Icons.Default.Remove,
            tint = tint
        )
        TronIconButton(
            onClick = onIncrease,
            contentDescription = increaseDescription,
            icon = Icons.Default.Add,
            tint = tint
        )
    }
}

/** Builds a session on the wall clock and restores the last saved state, if any. */
private fun restoreSession(context: Context): PomodoroEngine.Session {
    // The clock is a lambda, so the session reads wall time whenever it needs it. The screen
    // passes System.currentTimeMillis to the chime and the service as well, so all three agree on
    // the time.
    val session = PomodoroEngine.Session(clock = { System.currentTimeMillis() })
    // With nothing saved, the session stays as constructed, and the screen shows that as its
    // starting state.
    PomodoroTimerStore.read(context)?.let { session.restore(it) }
    return session
}

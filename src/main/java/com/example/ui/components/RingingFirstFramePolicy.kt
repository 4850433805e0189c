/*
 * Holds back composable content until the hosting view has drawn once and one further Compose
 * frame has passed. A DisposableEffect puts a one-shot draw listener on the view's tree observer.
 * It moves that listener whenever the view attaches, because attaching can bring a different
 * observer. The first draw posts a change to painted. A LaunchedEffect keyed on painted then waits
 * one frame and sets revealed, which both public functions read.
 */
package com.example.ui.components

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalView
import com.example.util.SafeLog
import kotlin.jvm.internal.Ref

/**
 * Shows [content] only after the hosting view has drawn its first frame and
 * one further frame has passed. Until then nothing is composed.
 */
@Composable
fun RingingFirstFrameGate(
    content: @Composable () -> Unit
) {
    // Content is not composed at all while this is false, so none of its effects run before the
    // reveal.
    if (rememberFirstFrameDrawn()) {
        content()
    }
}

/**
 * Gives callers the same two-step reveal as a Boolean to branch on; each call site remembers its
 * own painted and revealed state.
 */
@Composable
fun ringingFirstFrameRevealed(): Boolean = rememberFirstFrameDrawn()

@Composable
private fun rememberFirstFrameDrawn(): Boolean {
    val painted = remember { mutableStateOf(false) }
    val revealed = remember { mutableStateOf(false) }
    val view = LocalView.current
    DisposableEffect(view) {
        // Records the observer the listener is registered on, so watchDraw and onDispose remove it
        // from that same observer.
        val watched = Ref.ObjectRef<ViewTreeObserver>()
        // Only the first draw posts the change; the listener stays registered until disposal but
        // returns at once on later draws.
        var handedOver = false
        val listener = ViewTreeObserver.OnDrawListener {
            if (handedOver) return@OnDrawListener
            handedOver = true
            // The listener runs while the view is being drawn; the state
            // change is posted so it happens after this draw pass.
            view.post { painted.value = true }
        }
        watchDraw(watched, listener, view.viewTreeObserver)
        // Moves the draw watcher along when the view is attached to a window.
        val attachWatcher = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(attached: View) {
                watchDraw(watched, listener, attached.viewTreeObserver)
            }

            // Detaching leaves the listener where it is.
            override fun onViewDetachedFromWindow(detached: View) = Unit
        }
        view.addOnAttachStateChangeListener(attachWatcher)
        // Runs when the view key changes or this call leaves composition; an observer that is no
        // longer alive throws IllegalStateException on removal, which is logged.
        onDispose {
            view.removeOnAttachStateChangeListener(attachWatcher)
            try {
                watched.element?.removeOnDrawListener(listener)
            } catch (e: IllegalStateException) {
                SafeLog.w(
                    "RingingFirstFrameGate",
                    "The draw watcher that was there is gone", e
                )
            }
        }
    }
    // The first run, with painted false, exits at once; the real wait starts after the posted
    // change.
    LaunchedEffect(painted.value) {
        if (!painted.value) return@LaunchedEffect
        try {
            withFrameNanos { }
        } catch (e: IllegalStateException) {
            SafeLog.w(
                "RingingFirstFrameGate",
                "The screen opened without a frame to wait for", e
            )
            // Returning here leaves revealed false, so the content stays hidden.
            return@LaunchedEffect
        }
        // For example, frame N draws and posts painted, this effect restarts, frame N+1 passes,
        // and the content composes on the next recomposition.
        revealed.value = true
    }
    return revealed.value
}

/** Moves the draw watcher to the given view tree observer. */
private fun watchDraw(
    watched: Ref.ObjectRef<ViewTreeObserver>,
    listener: ViewTreeObserver.OnDrawListener,
    element: ViewTreeObserver?
) {
    // Skipping an unchanged observer keeps the listener from being added twice to it.
    if (element == null || element == watched.element) return
    try {
        watched.element?.removeOnDrawListener(listener)
    } catch (e: IllegalStateException) {
        SafeLog.w(
            "RingingFirstFrameGate",
            "The draw watcher that was there is gone", e
        )
    }
    // The observer is recorded before adding, so onDispose still tries removal even if adding
    // fails.
    watched.element = element
    try {
        element.addOnDrawListener(listener)
    } catch (e: IllegalStateException) {
        SafeLog.w(
            "RingingFirstFrameGate",
            "The draw of the screen could not be watched", e
        )
    }
}

/*
 * Follows the app's activity lifecycle to know which activity is in front, and exposes this both
 * as a plain reference and as a boolean StateFlow. start registers the watcher with the
 * Application and stop removes it. Between those calls, each resume sets both values and fires the
 * callback, while a pause or destroy clears them only for the activity that is recorded. Both
 * values are written only from the lifecycle callbacks.
 */
package com.example.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.example.util.SafeLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/// Tracks which of the app's activities is in front, and calls [onCameToFront] whenever one resumes.
internal class ForegroundScreenWatcher(
    private val application: Application,
    private val onCameToFront: () -> Unit
) : Application.ActivityLifecycleCallbacks {

    /// The activity currently in front, or null when none is.
    var foreground: Activity? = null
        private set

    /// Whether one of the app's screens is currently in front, published as a flow so a change can be
    /// observed.
    private val foregroundState = MutableStateFlow(false)
    val isInForeground: StateFlow<Boolean> = foregroundState

    fun start() {
        // Failures are logged, not thrown.
        try {
            application.registerActivityLifecycleCallbacks(this)
        } catch (e: Exception) {
            SafeLog.w("WhoCallerViewModel", "The app could not keep track of its own screens", e)
        }
    }

    fun stop() {
        try {
            application.unregisterActivityLifecycleCallbacks(this)
        } catch (e: Exception) {
            SafeLog.w(
                "WhoCallerViewModel",
                "The app could not stop keeping track of its own screens",
                e
            )
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    /// Coming to the front records the activity and notifies [onCameToFront].
    override fun onActivityResumed(activity: Activity) {
        foreground = activity
        foregroundState.value = true
        // The callback runs on every resume, including a return to an activity that is already
        // recorded and a switch between the app's own activities.
        onCameToFront()
    }

    /// Leaving the front only clears the record, if it was this activity.
    override fun onActivityPaused(activity: Activity) {
        // Pausing an activity that is no longer the recorded one, because another has resumed
        // since, leaves the newer record and the true flag in place.
        if (foreground === activity) {
            foreground = null
            foregroundState.value = false
        }
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /// Drops the reference if the foreground activity is destroyed.
    override fun onActivityDestroyed(activity: Activity) {
        // Clearing on destroy as well means the watcher does not keep holding a destroyed activity
        // as the foreground one when no pause cleared it first.
        if (foreground === activity) {
            foreground = null
            foregroundState.value = false
        }
    }
}

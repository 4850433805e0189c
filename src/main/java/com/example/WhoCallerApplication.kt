/*
 * Starts the app process: it opens the database on a background coroutine and keeps the instance,
 * warms several settings stores, installs a crash handler that writes masked stack traces to a
 * file, and sets up notifications, schedulers, encrypted settings and the map tile configuration,
 * each behind its own error guard. Lifecycle callbacks apply screen protection to every activity
 * and open a trace section that the activity's first drawn frame closes. That first draw, and only
 * the first one in the process, then starts Clarity and the fast caches.
 */
package com.example

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Trace
import android.os.strictmode.Violation
import android.view.ViewTreeObserver

import androidx.work.Configuration

import com.example.data.db.WhoCallerDatabase
import com.example.startup.StartupSettings
import com.example.ui.SavedSettings
import com.example.util.AppSecurityGuard
import com.example.util.BlockCompanyCatalogue
import com.example.util.BlockCompanySyncScheduler
import com.example.util.CallNotificationManager
import com.example.util.FastCacheManager
import com.example.util.NightlyBackupScheduler
import com.example.util.NotificationHelper
import com.example.util.SafeLog
import com.example.util.SecurePreferencesVault
import com.example.util.SessionAuthManager
import com.example.util.TagColorHelper
import com.microsoft.clarity.Clarity
import com.microsoft.clarity.ClarityConfig
import com.microsoft.clarity.models.LogLevel

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Database opened during start-up, handed out by [WhoCallerApplication.database]. */
@Volatile
private var openedDatabase: WhoCallerDatabase? = null

/**
 * Application entry point.
 *
 * Heavy initialization (database, Clarity, local caches, notification channels, osmdroid config)
 * runs on background coroutines so the main thread returns quickly.
 */
class WhoCallerApplication : Application(), Configuration.Provider {

    /** Background scope for heavy non-blocking initialization work. */
    private val appScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Used only by onCreate to open the database and preload the plain settings; the SupervisorJob
     * keeps one failed child from cancelling the others.
     */
    private val startupScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds the activities whose first-frame trace section has begun but not yet ended; a key is
     * present exactly while a section is open, and weak keys let a collected activity drop out.
     */
    private val openFirstFrames = WeakHashMap<Activity, Boolean>()
    /**
     * Starts true and is switched to false by compareAndSet, so the extras are started once per
     * process at most.
     */
    private val extrasWaitingForTheFirstFrame = AtomicBoolean(true)

    /** WorkManager configuration with the default settings. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .build()

    companion object {
        // Every activity opens a section under this same name, which is closed again by
        // closeTheFirstFrame.
        const val FIRST_FRAME_SECTION = "WhoCaller.firstFrame"
        /* Set once the calls that were never answered have been filed. */
        const val KEY_MISSED_CALLS_SETTLED = "missed_calls_settled_v1"
        // Returns the instance stored by the startup coroutine once it exists; before that, it
        // opens one through getDatabase with the application context, so no activity is held.
        fun database(context: Context): WhoCallerDatabase = openedDatabase
            ?: WhoCallerDatabase.getDatabase(context.applicationContext)
    }

    private fun watchTheThreadThatDraws() = Unit

    /* StrictMode hooks; watchTheThreadThatDraws does not install them. */
    private fun watchTheThreadThatDrawsRunnable(runnable: Runnable) {
        // Runs the runnable at once on the calling thread, with no executor or delay.
        runnable.run()
    }

    private fun watchTheThreadThatDrawsViolation(violation: Violation) {
        SafeLog.w("StrictMode", violation.message ?: "A rule was broken")
    }

    /**
     * Returns early when the activity has no window or is already in openFirstFrames, so each
     * activity begins at most one section.
     */
    private fun markTheFirstFrame(activity: Activity) {
        try {
            val view = activity.window?.decorView ?: return
            if (openFirstFrames.containsKey(activity)) return
            openFirstFrames[activity] = true
            // Trace sections must end on the thread that began them; both this call and the
            // endSection in closeTheFirstFrame run on the main thread.
            Trace.beginSection(FIRST_FRAME_SECTION)
            val observer = view.viewTreeObserver
            // onDraw fires for every frame, and the listener cannot be removed from inside onDraw,
            // so removal is posted to run after the current draw.
            observer.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
                override fun onDraw() {
                    runCatching {
                        view.post {
                            runCatching {
                                if (observer.isAlive) observer.removeOnDrawListener(this)
                            }.onFailure { e ->
                                SafeLog.w("WhoCallerApp", "The first frame marker could not be taken off", e)
                            }
                        }
                        // Only the first draw does work here: any later onDraw that comes before
                        // the posted removal finds the activity already gone from the map and
                        // returns.
                        closeTheFirstFrame(activity, fullyDrawn = true)
                    }.onFailure { e ->
                        SafeLog.w("WhoCallerApp", "The first frame could not be marked", e)
                    }
                }
            })
        } catch (e: Exception) {
            SafeLog.w("WhoCallerApp", "The first frame could not be marked", e)
        }
    }

    private fun closeTheFirstFrame(activity: Activity, fullyDrawn: Boolean) {
        // remove gives null when no section is open, so endSection runs at most once per begun
        // section; for example, a first draw closes it and a later onActivityDestroyed then
        // returns here.
        if (openFirstFrames.remove(activity) == null) return
        Trace.endSection()
        if (fullyDrawn) {
            // Reported only after a real draw; an activity destroyed before drawing has its
            // section ended without this report.
            activity.reportFullyDrawn()
            warmTheExtrasAfterTheFirstFrame()
        }
    }

    private fun warmTheExtrasAfterTheFirstFrame() {
        // Only the first caller that finds the flag true goes on, however many activities draw.
        if (!extrasWaitingForTheFirstFrame.compareAndSet(true, false)) return
        // Runs on the IO scope so neither Clarity nor the cache load delays the frame that
        // triggered it.
        appScope.launch {
            try {
                val config = ClarityConfig(
                    projectId = "YOUR_CLARITY_PROJECT_ID",
                    logLevel = LogLevel.None
                )
                Clarity.initialize(applicationContext, config)
                SafeLog.i("WhoCallerApp", "Microsoft Clarity initialized successfully (Project: YOUR_CLARITY_PROJECT_ID)")
            } catch (t: Throwable) {
                SafeLog.e("WhoCallerApp", "Microsoft Clarity initialization exception", t)
            }
            // Has its own try, so the caches still load when Clarity fails.
            try {
                FastCacheManager.initAndLoad(this@WhoCallerApplication)
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "The local caches could not be warmed up", e)
            }
        }
    }

    /**
     * Files every call that was never answered, once; a flag in the plain
     * app settings keeps later starts from doing it again.
     */
    private suspend fun settleTheCallsThatWereNeverAnswered(instance: WhoCallerDatabase) {
        try {
            val prefs = getSharedPreferences("whocaller_app_prefs", MODE_PRIVATE)
            // Read first, so once the flag is set, later starts skip the DAO call entirely.
            if (prefs.getBoolean(KEY_MISSED_CALLS_SETTLED, false)) return
            instance.callLogDao().fileEveryCallThatWasNeverAnswered()
            // Set only after the DAO call returns, so a failure leaves the flag false and the next
            // start tries again; apply writes the change asynchronously.
            prefs.edit().putBoolean(KEY_MISSED_CALLS_SETTLED, true).apply()
        } catch (e: Exception) {
            SafeLog.e("WhoCallerApp", "The calls that were never answered could not be settled", e)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Closed by the endSection at the end of onCreate; the coroutines launched in between are
        // not waited for and fall outside it.
        Trace.beginSection("WhoCallerApplication.onCreate")
        watchTheThreadThatDraws()

        // Open the database in the background at process start and keep the instance,
        // so the first screen does not have to wait for it.
        startupScope.launch {
            try {
                val instance = WhoCallerDatabase.getDatabase(this@WhoCallerApplication, appScope)
                // Stored before the next two steps, so database() can hand out this instance while
                // they are still running.
                openedDatabase = instance
                WhoCallerDatabase.openWaitingForTheLock(this@WhoCallerApplication, appScope)
                // Gets the same instance, after openWaitingForTheLock has returned.
                settleTheCallsThatWereNeverAnswered(instance)
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "Database initialization warmup exception", e)
            }
            /* Load the plain app settings file into memory during startup. */
            try {
                // The result is thrown away; calling all waits until the file has been read, so it
                // is already in memory when the main thread asks for it.
                getSharedPreferences("whocaller_app_prefs", MODE_PRIVATE).all
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "Plain settings warmup exception", e)
            }
        }
        /* Warm the start-screen settings before the first screen reads them. */
        StartupSettings.warmUp(this)
        // Both warm-ups run on the main thread and finish before onCreate returns.
        SavedSettings.warmUp(this)
        try {
            // A failure is only logged, so start-up carries on without the company list.
            BlockCompanyCatalogue.install(this)
        } catch (e: Exception) {
            SafeLog.e("WhoCallerApp", "The company list could not be opened", e)
        }

        // ── Catch unhandled crashes loudly ─────────────────────────────────
        // Log the full stack, append it with numbers masked to a crash file in
        // the app's own storage, then pass it on to the previous handler.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler logs the crash, appends it to the crash file, then forwards it to the
        // handler that was set before; when there was none, the lambda just returns after logging.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                SafeLog.e("WhoCallerCrash", "Uncaught exception in thread ${thread.name}: ${throwable.message}", throwable)

                // Appended to on every crash, so the file holds one block per crash, each starting
                // with its time and thread name.
                val crashFile = File(filesDir, "who_caller_crash.log")
                val sw = StringWriter()
                // printStackTrace writes the whole trace, causes included, into the StringWriter;
                // redact then masks the numbers in that text before it is written.
                throwable.printStackTrace(PrintWriter(sw))
                // Mask numbers before storing the stack trace
                crashFile.appendText("=== Crash at ${Date()} [Thread: ${thread.name}] ===\n${SafeLog.redact(sw.toString())}\n\n")
            } catch (e: Throwable) {
                // Catching everything here means the forwarding below still runs when logging or
                // the file write fails.
                SafeLog.w("WhoCallerApplication", "Something in this part did not work", e)
            }

            // Forwarded whatever it is, a CancellationException included, so the thread's death
            // ends the process as it would without this handler.
            previousHandler?.uncaughtException(thread, throwable)
        }

        // Apply the screen protection to every activity and time its first frame.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Protection is applied again on start and resume; protectViewHierarchy runs only on
            // create and resume, inside its own try.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                AppSecurityGuard.enforceScreenSecurity(activity.window)
                try {
                    AppSecurityGuard.protectViewHierarchy(activity.window.decorView)
                } catch (e: Exception) {
                    SafeLog.w("WhoCallerApplication", "Something in this part did not work", e)
                }
                // Runs after the protection calls, so the trace section is begun from inside this
                // callback.
                markTheFirstFrame(activity)
            }
            override fun onActivityStarted(activity: Activity) {
                AppSecurityGuard.enforceScreenSecurity(activity.window)
            }
            override fun onActivityResumed(activity: Activity) {
                AppSecurityGuard.enforceScreenSecurity(activity.window)
                try {
                    AppSecurityGuard.protectViewHierarchy(activity.window.decorView)
                } catch (e: Exception) {
                    SafeLog.w("WhoCallerApplication", "Something in this part did not work", e)
                }
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                // Ends an open section without reportFullyDrawn; when the first draw has already
                // closed it, this call has no effect.
                closeTheFirstFrame(activity, fullyDrawn = false)
            }
        })

        // ─── Session and call manager start on the main thread ───
        try {
            // Both calls share one try, so an exception from SessionAuthManager means
            // CallManager.init is skipped.
            SessionAuthManager.initialize(this)
            CallManager.init(this)
        } catch (e: Exception) {
            SafeLog.e("WhoCallerApp", "Failed to initialize the session and the call manager", e)
        }

        // ─── Everything else: background coroutine with per-block error isolation ───
        appScope.launch {
            // Load the two plain settings files early so the first read finds them in memory.
            try {
                // A failure on the first file also skips the second.
                getSharedPreferences("whocaller_local_settings", MODE_PRIVATE).all
                getSharedPreferences("whocaller_prefs", MODE_PRIVATE).all
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "The notification settings could not be read early", e)
            }
            // 0. Creates the call notification channels
            try {
                // The steps in this coroutine run one after another, each inside its own try, so a
                // failure only skips its own step.
                CallNotificationManager.initChannels(this@WhoCallerApplication)
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "The call channels could not be made", e)
            }

            // 1. Creates the ordinary notification channels before the bar below is posted
            try {
                NotificationHelper.createNotificationChannel(this@WhoCallerApplication)
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "The ordinary notification channels could not be made", e)
            }
            // 2. Shows the fixed call bar notification
            try {
                // Posted only after the channel-creating calls above have returned.
                NotificationHelper.showFixedCallBarNotification(this@WhoCallerApplication)
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "The quick dialer bar could not be put up", e)
            }
            try {
                // The backup and weekly sync are scheduled from every start.
                NightlyBackupScheduler.scheduleNightlyBackup(this@WhoCallerApplication)
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "The nightly backup could not be scheduled", e)
            }
            try {
                BlockCompanySyncScheduler.scheduleWeeklySync(this@WhoCallerApplication)
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "The weekly company sync could not be armed", e)
            }
        }

        // Runs alongside the coroutine above, with no ordering between the two.
        appScope.launch {
            // 3. Opens the encrypted settings early
            SecurePreferencesVault.warmUp(this@WhoCallerApplication)
            try {
                // Follows warmUp within this coroutine, so the migration starts after warmUp has
                // returned.
                SecurePreferencesVault.migrateLegacySensitiveData(this@WhoCallerApplication)
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "Encrypted preference migration exception", e)
            }
            try {
                TagColorHelper.init(this@WhoCallerApplication)
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "Tag colours initialization warmup exception", e)
            }
            // Changes still waiting for the account (favourites, labels) are offered at start.
            try {
                com.example.data.sync.LocalFirstSyncQueue.shared(this@WhoCallerApplication).scheduleDrain(
                    com.example.data.repository.RepositoryCloudPusher(com.example.data.repository.UserPreferencesRepository(this@WhoCallerApplication))
                )
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "The waiting changes could not be offered", e)
            }

            // 4. OSMDroid configuration
            try {
                val osmConf = org.osmdroid.config.Configuration.getInstance()
                // The stored settings are loaded first; the values set below then override them.
                osmConf.load(this@WhoCallerApplication, getSharedPreferences("osmdroid_prefs", MODE_PRIVATE))
                osmConf.userAgentValue = "WhoCaller-Telephony-Radar/7.5.163-early (support@contact.example; https://contact.example; Android SDK 36)"
                osmConf.osmdroidBasePath = File(cacheDir, "osmdroid")
                osmConf.osmdroidTileCache = File(cacheDir, "osmdroid/tiles")
                // 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, that is seven days.
                osmConf.expirationExtendedDuration = 1000L * 60 * 60 * 24 * 7
                // Two download threads, and two threads for the tile file system on the next line.
                osmConf.tileDownloadThreads = 2.toShort()
                osmConf.tileFileSystemThreads = 2.toShort()
                // 100 × 1024 × 1024 = 104,857,600 bytes as the cache ceiling; the next line sets
                // the trim target at 80 × 1024 × 1024 = 83,886,080 bytes.
                osmConf.tileFileSystemCacheMaxBytes = 100L * 1024 * 1024
                osmConf.tileFileSystemCacheTrimBytes = 80L * 1024 * 1024
            } catch (e: Exception) {
                SafeLog.e("WhoCallerApp", "OSMDroid initialization exception", e)
            }
        }
        Trace.endSection()
    }
}

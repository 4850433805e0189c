/*
 * Decides whether location is on from two readings, passed to the pure decideLocationOn so the
 * rule can be tested without a device. The first reading is the system switch, read only on API 30
 * and later. The second is whether any of two providers is enabled. Both readings are taken on
 * every call, even when the switch alone decides. Each system query is wrapped so that a missing
 * service or a thrown exception becomes null or false instead of a crash.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Whether location is switched on for this phone.
 *
 * On Android 11 and later the system's own location switch is read. On older systems, or when that switch
 * cannot be read, location counts as on when any of [PROVIDERS] is enabled.
 */
object LocationServicesStatus {

    /** Tag for log lines. */
    private const val LOG_TAG = "LocationServices"

    /** The providers checked when the system switch is not used. */
    private val PROVIDERS = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER
    )

    /** Tells whether the phone's location is on. */
    fun isLocationOn(context: Context): Boolean =
        decideLocationOn(
            apiLevel = Build.VERSION.SDK_INT,
            masterLocationEnabled = masterLocationEnabled(context),
            anyProviderEnabled = anyProviderEnabled(context)
        )

    /** Same as [isLocationOn], run on the IO dispatcher. */
    suspend fun isLocationOnAwayFromTheScreen(context: Context): Boolean =
        withContext(Dispatchers.IO) { isLocationOn(context) }

    /** The system location switch on Android 11 and later; null on older systems. */
    private fun masterLocationEnabled(context: Context): Boolean? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return readMasterLocationEnabled(context)
    }

    /** Reads the system location switch; null when the location service is missing or will not answer. */
    private fun readMasterLocationEnabled(context: Context): Boolean? {
        // The safe cast turns an absent or unexpected service into null, so the caller falls back
        // to the providers.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            manager.isLocationEnabled
        } catch (e: Exception) {
            SafeLog.w(LOG_TAG, "The phone would not say whether its location is on")
            null
        }
    }

    /**
     * True when any of [PROVIDERS] is enabled. A provider that throws counts as off, and so does a missing
     * location service.
     */
    private fun anyProviderEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        // The any call stops at the first enabled provider. For example, with GPS on it returns
        // true without asking the network provider.
        return PROVIDERS.any { provider ->
            try {
                manager.isProviderEnabled(provider)
            } catch (exception: Exception) {
                // An exception counts as off for this provider only, and the remaining providers
                // are still checked.
                false
            }
        }
    }

    /**
     * Opens the phone's location settings, falling back to this app's details page. Returns false only when
     * neither page could be opened.
     */
    fun openLocationSettings(context: Context): Boolean {
        return try {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such
            // as the application context.
            context.startActivity(intent)
            true
        } catch (firstException: Exception) {
            SafeLog.w(LOG_TAG, "The location settings could not be opened (${firstException.javaClass.simpleName})")
            try {
                // The package URI points the details page at this app. This second attempt runs
                // only when the first startActivity threw.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                true
            } catch (secondException: Exception) {
                SafeLog.w(LOG_TAG, "The app settings could not be opened (${secondException.javaClass.simpleName})")
                false
            }
        }
    }

    /**
     * Uses the system switch on API 30 and later when it is known; otherwise whether any provider is enabled.
     */
    internal fun decideLocationOn(
        apiLevel: Int,
        masterLocationEnabled: Boolean?,
        anyProviderEnabled: Boolean
    ): Boolean = when {
        // The switch wins whenever it is known. On API 30, a switch reading of false with GPS on
        // gives false, while API 29 or a null switch gives the provider answer.
        apiLevel >= Build.VERSION_CODES.R && masterLocationEnabled != null -> masterLocationEnabled
        else -> anyProviderEnabled
    }
}

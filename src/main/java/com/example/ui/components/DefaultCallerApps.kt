/*
 * Builds, on the IO dispatcher, the list of apps that can place calls: this app first (the only
 * entry flagged isWhoCaller), then every activity answering a dial intent, then the telecom
 * service's default and system dialer packages. One map keyed by package name collects all three
 * sources, so the first entry for a package wins, later duplicates are dropped and insertion order
 * sets the result order. A source that throws is logged and treated as empty, and a package
 * without a readable, non-blank label is skipped.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.TelecomManager
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DefaultCallerApps {
    private const val TAG = "DefaultCallerApps"

    suspend fun load(context: Context): List<DefaultCallerApp> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val apps = mutableMapOf<String, DefaultCallerApp>()
        // If this app's own label can't be read, it is left out entirely and no returned entry has
        // isWhoCaller set.
        val whoCallerLabel = labelFor(pm, context.packageName)
        if (whoCallerLabel != null) {
            apps[context.packageName] = DefaultCallerApp(context.packageName, whoCallerLabel, isWhoCaller = true)
        }
        // Both forms are queried because an intent with tel: data only matches filters that accept
        // that data, while the bare intent matches filters without data; overlapping results are
        // removed by the package check below.
        val dialIntents = listOf(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:")),
            Intent(Intent.ACTION_DIAL)
        )
        for (intent in dialIntents) {
            val resolved = try {
                // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which
                // are the ones an implicit startActivity can reach.
                pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            } catch (e: Exception) {
                SafeLog.w(TAG, "The phone did not list its phone apps", e)
                emptyList()
            }
            for (resolveInfo in resolved) {
                val activityInfo = resolveInfo.activityInfo ?: continue
                val packageName = activityInfo.packageName ?: continue
                if (packageName in apps) continue
                val label = labelFor(pm, packageName) ?: continue
                apps[packageName] = DefaultCallerApp(packageName, label, false)
            }
        }
        val candidatePackages = try {
            // If the service is absent or of another type, as? yields null, both lookups give null
            // and listOfNotNull leaves the list empty.
            val telecom = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            listOfNotNull(telecom?.defaultDialerPackage, telecom?.systemDialerPackage)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone did not say which app it calls with", e)
            emptyList()
        }
        for (packageName in candidatePackages) {
            if (packageName in apps) continue
            val label = labelFor(pm, packageName) ?: continue
            apps[packageName] = DefaultCallerApp(packageName, label, false)
        }
        apps.values.toList()
    }

    private fun labelFor(pm: PackageManager, packageName: String): String? = try {
        val info = pm.getApplicationInfo(packageName, 0)
        // A label that trims to empty becomes null, so callers skip it just like a missing
        // package.
        pm.getApplicationLabel(info).toString().trim().ifEmpty { null }
    } catch (e: Exception) {
        SafeLog.w(TAG, "A phone app did not give its name", e)
        null
    }
}

/*
 * Wraps Android permission and settings checks in one object, so callers get a Boolean, an Intent
 * or a screen value instead of platform exceptions. The read helpers query settings, app ops,
 * roles, the package manager and power state, and most of them turn any Throwable into false or
 * null. The request helpers first call permissionRequestAction, which asks PermissionRequestPolicy
 * for a decision using a flag kept in private shared preferences. They then try settings screens
 * in a fixed order until one starts. That preferences file, keyed per permission string, is the
 * only state shared between calls.
 */
package com.example.util

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import java.util.Locale

/**
 * A stateless singleton. Almost every method reads context.packageName, so each answer is about
 * the calling app's own package.
 */
object PermissionCompat {

    private const val TAG = "PermissionCompat"
    /**
     * Holds one boolean per permission key. Renaming it makes every earlier prompt look unasked.
     */
    private const val PERMISSION_STATE_PREFS = "whocaller_permission_state"
    /**
     * Put on the optimization list intent as an extra, next to the package data Uri.
     */
    private const val BATTERY_EXEMPTION_PACKAGE_EXTRA = "android.provider.extra.PACKAGE_NAME"
    /**
     * These are this object's own prompt keys, not platform permission names; they only feed
     * askedKey.
     */
    const val PERMISSION_CALL_SCREENING_ROLE = "call_screening_role"
    const val PERMISSION_BACKGROUND_RUNNING = "background_running"

    /**
     * The prefix keeps the prompt flags distinct inside the file. For example, background_running
     * is stored as asked_background_running.
     */
    private fun askedKey(permission: String): String = "asked_$permission"

    /**
     * Any failure while opening or reading the preferences counts as never asked, so the policy
     * may ask again rather than block.
     */
    fun wasAskedBefore(context: Context, permission: String): Boolean =
        try {
            context.getSharedPreferences(PERMISSION_STATE_PREFS, Context.MODE_PRIVATE)
                .getBoolean(askedKey(permission), false)
        } catch (e: Throwable) {
            SafeLog.w(TAG, "Could not read the permission answer", e)
            false
        }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so a following
     * wasAskedBefore call already sees true. Failures are logged and dropped.
     */
    fun rememberAsked(context: Context, permission: String) {
        try {
            context.getSharedPreferences(PERMISSION_STATE_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(askedKey(permission), true)
                .apply()
        } catch (e: Throwable) {
            SafeLog.w(TAG, "Could not remember the permission answer", e)
        }
    }

    /**
     * Combines the decision and the record in one call. The decision comes from
     * PermissionRequestPolicy.decide with granted, needed and the stored flag. Because ASK is
     * recorded before the caller shows anything, the next call for the same key passes true as the
     * asked flag.
     */
    fun permissionRequestAction(
        context: Context,
        permission: String,
        granted: Boolean,
        needed: Boolean
    ): PermissionRequestPolicy.Action {
        val action = PermissionRequestPolicy.decide(
            granted,
            needed,
            wasAskedBefore(context, permission)
        )
        // Only ASK marks the key. NOTHING_TO_DO and settings outcomes leave the stored flag as it
        // was.
        if (action == PermissionRequestPolicy.Action.ASK) {
            rememberAsked(context, permission)
        }
        return action
    }

    /**
     * Two sources are consulted, the public Settings check and then the raw app-op mode; the first
     * positive answer wins.
     */
    fun canDrawOverlays(context: Context): Boolean {
        try {
            // A false result falls through instead of returning, so the app-op mode gets a second
            // chance to report the switch as on.
            if (Settings.canDrawOverlays(context)) return true
        } catch (e: Throwable) {
            SafeLog.w(TAG, "The overlay switch could not be read on this phone", e)
        }

        try {
            // A missing AppOpsManager returns false at once, without logging.
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
                ?: return false
            val uid = android.os.Process.myUid()
            val packageName = context.packageName
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, packageName)
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, packageName)
            }
            // Only MODE_ALLOWED counts. Ignored, errored or default modes all give false, and so
            // does any exception reaching the catch below.
            return mode == AppOpsManager.MODE_ALLOWED
        } catch (e: Throwable) {
            SafeLog.w(TAG, "The overlay switch could not be read from the phone's own list", e)
        }
        return false
    }

    /**
     * Reads the secure setting that lists enabled listeners as flattened package/class names
     * joined by colons.
     */
    fun isNotificationListenerGranted(context: Context): Boolean {
        val packageName = context.packageName
        return try {
            // Null means no listener entry is stored, and the answer is false.
            val flat = Settings.Secure.getString(
                context.contentResolver,
                "enabled_notification_listeners"
            ) ?: return false

            // Entries are trimmed and blank ones skipped, and each entry is compared only by the
            // part before its slash.
            flat.split(':').any { entry ->
                val normalized = entry.trim()
                if (normalized.isEmpty()) return@any false
                normalized.substringBefore('/') == packageName
            }
        } catch (e: Throwable) {
            // Any exception while reading the setting counts as not granted.
            false
        }
    }

    /**
     * Below API 29 the role API is absent, so the answer is false. Otherwise the role must be both
     * available and held. Exceptions from RoleManager are not caught here.
     */
    fun isCallScreeningRoleHeld(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val roleManager = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager ?: return false
        val role = RoleManager.ROLE_CALL_SCREENING
        return roleManager.isRoleAvailable(role) && roleManager.isRoleHeld(role)
    }

    /**
     * Uses the same gate as isCallScreeningRoleHeld, but ignores whether this app holds the role.
     */
    fun isCallScreeningRoleAvailable(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val roleManager = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager ?: return false
        return roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
    }

    /**
     * Checks the role, asks the policy, and then does one of three things: stops, opens
     * default-app settings, or launches the system role request. Any failure on the request path
     * also ends on default-app settings.
     */
    fun requestCallScreeningRole(context: Context) {
        val isGranted = isCallScreeningRoleHeld(context)
        val action = permissionRequestAction(
            context = context,
            permission = PERMISSION_CALL_SCREENING_ROLE,
            granted = isGranted,
            needed = true
        )
        // The policy reports nothing to do, so no screen is shown.
        if (action == PermissionRequestPolicy.Action.NOTHING_TO_DO) return
        // Goes straight to settings and does not show the system dialog again.
        if (action == PermissionRequestPolicy.Action.EXPLAIN_AND_OPEN_SETTINGS) {
            openAppDefaultSettings(context, context.packageName)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = context.getSystemService(Context.ROLE_SERVICE) as? RoleManager
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
                try {
                    val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
                    // NEW_TASK lets startActivity work when context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return
                } catch (e: Exception) {
                    SafeLog.w(TAG, "This phone did not open the calling and screening request", e)
                }
            }
        }

        // Reached below API 29, when the role is unavailable, or when the request launch threw.
        openAppDefaultSettings(context, context.packageName)
    }

    /**
     * From API 33, the app is treated as restricted unless its installer is one of the two listed
     * packages; below 33 the answer is always false.
     */
    fun isRestrictedSettingsLikelyRequired(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        return try {
            val installerPackage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
            // A null installer does not equal either non-null name, so both negations are true and
            // the result is true.
            !installerPackage.equals("com.android.vending", ignoreCase = true) &&
                !installerPackage.equals("com.google.android.feedback", ignoreCase = true)
        } catch (e: Throwable) {
            // A lookup failure is also read as likely restricted.
            true
        }
    }

    /**
     * Lowercases Build.MANUFACTURER and Build.BRAND and checks each against its own word list; any
     * substring hit returns true. Because the match is by substring, a maker string that only
     * contains a listed word also counts.
     */
    fun isOemRestrictedDialer(): Boolean {
        val make = Build.MANUFACTURER.lowercase(Locale.ROOT)
        val brand = Build.BRAND.lowercase(Locale.ROOT)
        return make.contains("oppo") ||
            make.contains("realme") ||
            make.contains("oneplus") ||
            make.contains("vivo") ||
            make.contains("xiaomi") ||
            make.contains("redmi") ||
            make.contains("poco") ||
            make.contains("huawei") ||
            make.contains("honor") ||
            make.contains("samsung") ||
            make.contains("nothing") ||
            make.contains("motorola") ||
            make.contains("transsion") ||
            make.contains("infinix") ||
            make.contains("tecno") ||
            make.contains("itel") ||
            make.contains("asus") ||
            brand.contains("nothing") ||
            brand.contains("moto") ||
            brand.contains("infinix") ||
            brand.contains("tecno") ||
            brand.contains("itel")
    }

    /**
     * Below API 29 only the overlay answer counts. From API 29 either the reflective
     * ActivityManager answer or overlay permission is enough.
     */
    fun canStartBackgroundActivities(context: Context): Boolean {
        val overlayAllowed = canDrawOverlays(context)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return overlayAllowed
        // The comparison == true turns an unknown (null) answer into false.
        val lateLaunchAllowed = askThePhoneAboutBackgroundLaunch(context) == true
        return lateLaunchAllowed || overlayAllowed
    }

    // The method is not part of the public SDK, so it is looked up by name; null when the phone lacks it.
    private fun askThePhoneAboutBackgroundLaunch(context: Context): Boolean? {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return null
            // getMethod finds public methods only. Any failure, whether lookup or invoke, falls to
            // the catch and gives null.
            val method = ActivityManager::class.java.getMethod("canStartBackgroundActivities")
            val result = method.invoke(activityManager)
            // A result that is not a Boolean also becomes null.
            result as? Boolean
        } catch (e: Throwable) {
            SafeLog.d(TAG, "This phone does not publish its answer about opening a screen from the background")
            null
        }
    }

    /**
     * A missing PowerManager yields null, which == true turns into false; exceptions also give
     * false.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Returns the direct request intent only when some activity resolves it. Null tells the caller
     * to take another route.
     */
    fun createBatteryExemptionRequestIntent(context: Context): Intent? {
        val packageName = context.packageName
        return try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            if (intent.resolveActivity(context.packageManager) != null) intent else null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Carries the package both as the data Uri and as an extra, and uses the same resolve check as
     * the request intent; where no screen takes the data Uri, the intent goes without it.
     */
    fun createBatteryOptimizationListIntent(context: Context): Intent? {
        val packageName = context.packageName
        return try {
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
                putExtra(BATTERY_EXEMPTION_PACKAGE_EXTRA, packageName)
            }
            if (intent.resolveActivity(context.packageManager) == null) intent.data = null
            if (intent.resolveActivity(context.packageManager) != null) intent else null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Has no package data and no resolve check, so it returns an intent even where no screen
     * handles it. The launching loop's catch covers a failed start.
     */
    fun createEveryAppBatteryOptimizationListIntent(context: Context): Intent? {
        return try {
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Built without a resolve check; it is null only if building the intent throws.
     */
    fun createAppDetailsIntent(context: Context): Intent? {
        return try {
            val packageName = context.packageName
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Builds candidates in a fixed order: REQUEST_EXEMPTION, EXEMPTION_LIST, APP_DETAILS. The
     * middle one is left out when it does not resolve, so the list holds two or three entries. The
     * first and last entries are never resolve-checked.
     */
    fun batteryOptimizationScreenIntents(context: Context): List<Pair<BatteryOptimizationScreenPlan.Screen, Intent>> {
        val packageName = context.packageName
        return buildList {
            add(
                BatteryOptimizationScreenPlan.Screen.REQUEST_EXEMPTION to Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                ).apply { data = Uri.parse("package:$packageName") }
            )
            createBatteryOptimizationListIntent(context)?.let {
                add(BatteryOptimizationScreenPlan.Screen.EXEMPTION_LIST to it)
            }
            add(
                BatteryOptimizationScreenPlan.Screen.APP_DETAILS to Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                ).apply { data = Uri.parse("package:$packageName") }
            )
        }
    }

    /**
     * Asks the PackageManager whether this package holds REQUEST_IGNORE_BATTERY_OPTIMIZATIONS. Any
     * error gives false.
     */
    fun holdsBatteryExemptionRequestPermission(context: Context): Boolean {
        return try {
            context.packageManager.checkPermission(
                android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                context.packageName
            ) == PackageManager.PERMISSION_GRANTED
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Packs two facts, the held permission and whether the request intent resolves, into
     * PhoneFacts. BatteryOptimizationScreenPlan.openableScreens makes the actual choice.
     */
    fun openableBatteryOptimizationScreens(context: Context): Set<BatteryOptimizationScreenPlan.Screen> {
        val requestIntent = batteryOptimizationScreenIntent(
            context,
            BatteryOptimizationScreenPlan.Screen.REQUEST_EXEMPTION
        )
        val requestScreenResolves = try {
            requestIntent?.resolveActivity(context.packageManager) != null
        } catch (e: Throwable) {
            false
        }
        return BatteryOptimizationScreenPlan.openableScreens(
            BatteryOptimizationScreenPlan.PhoneFacts(
                holdsBatteryExemptionRequestPermission(context),
                requestScreenResolves
            )
        )
    }

    /**
     * Rebuilds the whole candidate list on every call. The result is null for EXEMPTION_LIST when
     * that intent did not resolve.
     */
    fun batteryOptimizationScreenIntent(
        context: Context,
        screen: BatteryOptimizationScreenPlan.Screen
    ): Intent? = batteryOptimizationScreenIntents(context)
        .firstOrNull { it.first == screen }?.second

    /**
     * Walks the order returned by orderAfter, skipping screens with no intent and screens whose
     * launch throws. Returns the first screen that started, or null if none did.
     */
    fun openBatteryOptimizationScreen(
        context: Context,
        openable: Set<BatteryOptimizationScreenPlan.Screen>,
        after: BatteryOptimizationScreenPlan.Screen? = null
    ): BatteryOptimizationScreenPlan.Screen? {
        for (screen in BatteryOptimizationScreenPlan.orderAfter(openable, after)) {
            val intent = batteryOptimizationScreenIntent(context, screen) ?: continue
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return screen
            } catch (e: Throwable) {
                SafeLog.w(TAG, "This phone has no such page for background running", e)
            }
        }
        return null
    }

    fun openBatteryOptimizationSettings(context: Context): Boolean {
        // Tries the pages in APP_PAGE_ORDER. A null intent is skipped, and a launch that throws is
        // logged before the next page is tried; the first successful start returns true.
        for (page in BatteryOptimizationScreenPlan.APP_PAGE_ORDER) {
            val intent = when (page) {
                BatteryOptimizationScreenPlan.AppPage.PER_APP -> createBatteryOptimizationListIntent(context)
                BatteryOptimizationScreenPlan.AppPage.APP_DETAILS -> createAppDetailsIntent(context)
                BatteryOptimizationScreenPlan.AppPage.EVERY_APP -> createEveryAppBatteryOptimizationListIntent(context)
            } ?: continue
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (e: Throwable) {
                SafeLog.w(TAG, "This phone has no page for background running", e)
            }
        }
        return false
    }

    /**
     * A diagnostic snapshot. Four fields come from the caller and the rest are measured when
     * diagnosticState runs.
     */
    data class DiagnosticState(
        val hasOverlay: Boolean,
        val hasNotificationListener: Boolean,
        val hasAccessibility: Boolean,
        val hasUsageAccess: Boolean,
        val isBatteryOptIgnored: Boolean,
        val isDefaultDialer: Boolean,
        val isSideloaded: Boolean,
        val isRestrictedSettingsLikelyRequired: Boolean,
        val manufacturer: String
    )

    /**
     * isSideloaded and isRestrictedSettingsLikelyRequired are both filled from
     * isRestrictedSettingsLikelyRequired, which is called twice.
     */
    fun diagnosticState(
        context: Context,
        isDefaultDialer: Boolean,
        hasAccessibility: Boolean,
        hasUsageAccess: Boolean,
        isBatteryOptIgnored: Boolean
    ): DiagnosticState {
        return DiagnosticState(
            hasOverlay = canDrawOverlays(context),
            hasNotificationListener = isNotificationListenerGranted(context),
            hasAccessibility = hasAccessibility,
            hasUsageAccess = hasUsageAccess,
            isBatteryOptIgnored = isBatteryOptIgnored,
            isDefaultDialer = isDefaultDialer,
            isSideloaded = isRestrictedSettingsLikelyRequired(context),
            isRestrictedSettingsLikelyRequired = isRestrictedSettingsLikelyRequired(context),
            manufacturer = Build.MANUFACTURER
        )
    }

    /**
     * Text shown to the user; no logic in this object reads these constants.
     */
    const val BATTERY_EXEMPTION_NOT_GRANTED_HINT =
        "WhoCaller still needs your permission to keep running while your phone is idle. " +
            "Open Settings, then Apps, then WhoCaller, then Battery, and choose Unrestricted."

    const val BATTERY_EXEMPTION_FALLBACK_HINT =
        "We couldn't open that screen for you. You can switch it on any time in Settings, " +
            "under Apps and then WhoCaller."

    const val BATTERY_EXEMPTION_MISSED_HINT =
        "Let's take you straight to the screen where you can let WhoCaller keep running in the background."

    const val BACKGROUND_RUNNING_STEPS =
        "On your phone's page for WhoCaller, open Battery usage and turn background activity on. " +
            "On some phones the switch is called Auto-launch and sits beside Battery usage."

    /**
     * Returns true when nothing is needed or some screen started, and false only when every route
     * failed. The direct dialog is tried only when the policy says ASK and the permission is held;
     * otherwise the method goes straight to the settings pages and then to app info.
     */
    fun requestIgnoreBatteryOptimizations(context: Context): Boolean {
        val packageName = context.packageName
        val isGranted = isIgnoringBatteryOptimizations(context)
        val action = permissionRequestAction(
            context = context,
            permission = PERMISSION_BACKGROUND_RUNNING,
            granted = isGranted,
            needed = true
        )
        if (action == PermissionRequestPolicy.Action.NOTHING_TO_DO) return true

        // EXPLAIN_AND_OPEN_SETTINGS skips the dialog even when the permission is held.
        if (action == PermissionRequestPolicy.Action.ASK && holdsBatteryExemptionRequestPermission(context)) {
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // The resolve check comes first, so a missing dialog is logged and falls through
                // instead of throwing.
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                    return true
                }
                SafeLog.w(TAG, "This phone has no screen for asking about background running")
            } catch (e: Throwable) {
                SafeLog.w(TAG, "This phone has no screen for asking about background running", e)
            }
        }

        // openBatteryOptimizationSettings already includes the app-details page, so app info is
        // only tried after every one of those pages failed.
        if (openBatteryOptimizationSettings(context)) return true
        return openAppInfoForRestrictedSettings(context)
    }

    /**
     * True only means startActivity did not throw; it does not mean the user changed anything.
     */
    fun openAppInfoForRestrictedSettings(context: Context): Boolean {
        return try {
            val packageName = context.packageName
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Tries the per-package overlay screen, then the generic overlay screen, then default apps. It
     * stops at the first launch that does not throw and reports nothing back to the caller.
     */
    fun openOverlaySettings(context: Context) {
        val packageName = context.packageName
        val candidates = listOf(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )

        for (intent in candidates) {
            try {
                context.startActivity(intent)
                return
            } catch (e: Throwable) {
                SafeLog.w(TAG, "This phone has no such page for the overlay switch", e)
            }
        }
    }

    /**
     * From API 29, a package-scoped default-apps action is tried behind a resolve check. Below 29,
     * or when that fails, it falls back to the general default-apps list, which ignores
     * packageName.
     */
    fun openAppDefaultSettings(context: Context, packageName: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val intent = Intent("android.settings.APP_DEFAULT_SETTINGS").apply {
                    data = Uri.parse("package:$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                    return true
                }
            } catch (e: Throwable) {
                SafeLog.w(TAG, "The page for default apps could not be opened", e)
            }
        }

        return try {
            val intent = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Points at the listener component given by the fixed class name. The detail screen is tried
     * from API 30, then the listener list, then app info.
     */
    fun openNotificationListenerSettings(context: Context) {
        val packageName = context.packageName
        val componentName = ComponentName(
            packageName,
            "com.example.service.WhatsAppCallNotificationListenerService"
        )

        // If this branch throws, control falls through to the listener list below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).apply {
                    putExtra(
                        Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                        componentName.flattenToString()
                    )
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                return
            } catch (e: Throwable) {
                SafeLog.w(TAG, "This phone did not open that screen", e)
            }
        }

        try {
            // These extras ask the settings list to highlight this app's listener entry.
            val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
                val extraFragArgKey = ":settings:fragment_args_key"
                val extraShowFragArgs = ":settings:show_fragment_args"
                val bundle = Bundle().apply {
                    putString(extraFragArgKey, componentName.flattenToString())
                }
                putExtra(extraFragArgKey, componentName.flattenToString())
                putExtra(extraShowFragArgs, bundle)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Throwable) {
            // Only a failed start of the listener list reaches app info, and that last failure is
            // only logged.
            SafeLog.w(TAG, "This phone did not open that screen", e)
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e2: Throwable) {
                SafeLog.w(TAG, "This phone did not open that screen", e2)
            }
        }
    }
}

/*
 * Takes a snapshot of the app's startup permissions: default dialer role, overlay, battery
 * optimization, usage access and notification listener access. Each check runs once and the
 * results are returned together.
 */
package com.example

internal fun loadStartupPermissions(context: android.content.Context): StartupPermissionSnapshot {
    var isDialer = false
    // RoleManager is only queried on API 29 (Q) and later; below that, isDialer stays false and
    // the TelecomManager check alone decides.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
        val roleManager = context.getSystemService(android.content.Context.ROLE_SERVICE) as? android.app.role.RoleManager
        isDialer = roleManager?.isRoleHeld(android.app.role.RoleManager.ROLE_DIALER) == true
    }
    val telecomManager = context.getSystemService(android.content.Context.TELECOM_SERVICE) as? android.telecom.TelecomManager
    // A missing telecom service gives null here, which never equals packageName, so the result is
    // false.
    val isTelecomDefault = telecomManager?.defaultDialerPackage == context.packageName
    val isDefaultDialer = isDialer || isTelecomDefault

    val hasOverlay = android.provider.Settings.canDrawOverlays(context)
    val batteryOpt = !com.example.util.PermissionCompat.isIgnoringBatteryOptimizations(context)
    val hasUsage = com.example.util.UsageStatsHelper.hasUsageStatsPermission(context)
    // The enabled listeners setting is read as one string, and any exception while reading it
    // counts as no access.
    val hasNotification = try {
        val listeners = android.provider.Settings.Secure.getString(
            context.contentResolver,
            "enabled_notification_listeners"
        )
        // The check is a substring match on the package name, and a null setting gives false.
        listeners?.contains(context.packageName) == true
    } catch (_: Exception) {
        false
    }

    return StartupPermissionSnapshot(
        isDefaultDialer = isDefaultDialer,
        hasOverlayPermission = hasOverlay,
        isBatteryOptimized = batteryOpt,
        hasUsageAccessPermission = hasUsage,
        hasNotificationAccess = hasNotification
    )
}

/*
 * A plain value holder for dialer-role, permission, battery-optimization and notification status
 * flags, and the one-time reading that fills it.
 */
package com.example

internal data class PhoneAnswers(
    val isDefaultDialer: Boolean,
    val essentialPermissionsGranted: Boolean,
    val hasOverlayPermission: Boolean,
    val isBatteryOptimized: Boolean,
    val hasUsageAccessPermission: Boolean,
    val hasNotificationAccess: Boolean,
    val areNotificationsEnabled: Boolean,
)

/**
 * Reads the phone's answers once: whether this app is the default dialer, whether every
 * permission in [wanted] is granted, and the overlay, battery, usage-access, notification-access
 * and notification switches.
 */
internal fun readTheAnswersOfThePhone(context: android.content.Context, wanted: List<String>): PhoneAnswers {
    val telecom = context.getSystemService(android.content.Context.TELECOM_SERVICE) as? android.telecom.TelecomManager
    return PhoneAnswers(
        isDefaultDialer = telecom?.defaultDialerPackage == context.packageName,
        essentialPermissionsGranted = wanted.all {
            androidx.core.content.ContextCompat.checkSelfPermission(context, it) == android.content.pm.PackageManager.PERMISSION_GRANTED
        },
        hasOverlayPermission = com.example.util.PermissionCompat.canDrawOverlays(context),
        isBatteryOptimized = !com.example.util.PermissionCompat.isIgnoringBatteryOptimizations(context),
        hasUsageAccessPermission = com.example.util.UsageStatsHelper.hasUsageStatsPermission(context),
        hasNotificationAccess = com.example.util.PermissionCompat.isNotificationListenerGranted(context),
        areNotificationsEnabled = androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled(),
    )
}

/*
 * A plain value holder for dialer-role, permission, battery-optimization and notification status
 * flags.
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

/*
 * An immutable set of dialer-role and permission flags, without PhoneAnswers' essential-permission
 * and notifications-enabled fields.
 */
package com.example

internal data class StartupPermissionSnapshot(
    val isDefaultDialer: Boolean,
    val hasOverlayPermission: Boolean,
    val isBatteryOptimized: Boolean,
    val hasUsageAccessPermission: Boolean,
    val hasNotificationAccess: Boolean
)

/*
 * Returns the hardware device ID that LicenseSecurityManager reports for the given context.
 */
package com.example.ui.screens

import android.content.Context

import com.example.util.LicenseSecurityManager

internal fun hardwareDeviceId(context: Context): String = LicenseSecurityManager.getHardwareDeviceId(context)

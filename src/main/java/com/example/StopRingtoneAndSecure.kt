package com.example

import com.example.util.AppSecurityGuard

internal fun stopRingtoneAndSecure(activity: CallActivity) {
    activity.stopRingtone()
    AppSecurityGuard.enforceScreenSecurity(activity.window)
}

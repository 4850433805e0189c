/*
 * Non-suspending write of the eye-protector flag; callers choose the thread.
 */
package com.example.ui.screens

import android.content.Context
import com.example.util.EyeProtectorPreference

internal fun setEyeProtectorEnabled(context: Context, enabled: Boolean) {
    EyeProtectorPreference.setEnabled(context, enabled)
}

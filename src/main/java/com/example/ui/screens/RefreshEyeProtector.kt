/*
 * Asks EyeProtectorPreference to refresh its state using the given context.
 */
package com.example.ui.screens

import android.content.Context

import com.example.util.EyeProtectorPreference

fun refreshEyeProtector(context: Context) {
    EyeProtectorPreference.refresh(context)
}

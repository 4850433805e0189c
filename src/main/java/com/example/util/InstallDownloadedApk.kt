/*
 * Hands a downloaded APK to AppUpdateManager for install and passes any failure to onError.
 */
package com.example.util

import android.content.Context

import java.io.File

fun installDownloadedApk(context: Context, finalFile: File, onError: (String) -> Unit) {
    AppUpdateManager.installApkInline(context, finalFile, onError)
}

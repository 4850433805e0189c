/*
 * Starts the phone book's cloud backup at once (the contact-book export behind "Back up my contact
 * book"), for the automatic-backup switch.
 */
package com.example.ui.screens

import android.content.Context
import com.example.runContactBookCloudBackup
import kotlinx.coroutines.CoroutineScope

internal fun runPhonebookBackupNow(coroutineScope: CoroutineScope, context: Context) =
    runContactBookCloudBackup(context, coroutineScope)

/*
 * Runs SessionAuthManager's logout for the given context, nothing more.
 */
package com.example.util

import android.content.Context

internal class SyncWalletLogoutBlock(private val context: Context) {
    suspend fun run() {
        SessionAuthManager.logout(context)
    }
}

/*
 * Runs SessionAuthManager.logout with the given context and returns its result.
 */
package com.example.util

import android.content.Context

suspend fun openTheAccount(context: Context) = SessionAuthManager.logout(context)

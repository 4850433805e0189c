package com.example.util

import android.content.Context

// Asks the backend for a fresh session while the renewal lock is held.
suspend fun renewSessionAsk(context: Context): Boolean =
    SessionAuthManager.askTheMasterForAFreshSession(context)

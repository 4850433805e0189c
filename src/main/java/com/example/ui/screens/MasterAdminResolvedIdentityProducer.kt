/*
 * Fills a Compose produced state with the identity pair, keeping the lookup off the main thread.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Produces the resolved user identity, running resolveUserIdentityOrEmpty(context) on Dispatchers.IO.
 */
internal suspend fun ProduceStateScope<Pair<String, String>>.produceResolvedIdentity(context: Context) {
    // A failed lookup gives two empty strings here, not an exception.
    value = withContext(Dispatchers.IO) { resolveUserIdentityOrEmpty(context) }
}

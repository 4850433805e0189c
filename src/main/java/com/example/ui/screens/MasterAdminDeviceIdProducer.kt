/*
 * Fills a Compose produced state once with a device id string.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import com.example.util.FastCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Produces the device id for the master admin portal, loading it on Dispatchers.IO.
 */
internal suspend fun ProduceStateScope<String>.produceDeviceId(context: Context) {
    // Until this IO lookup returns, the state keeps its initial value.
    value = withContext(Dispatchers.IO) { FastCacheManager.getDeviceId(context) }
}

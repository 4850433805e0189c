/*
 * Holds one OkHttp client that later requests share. It is built on first use from AppConfig's
 * pinned client, with short timeouts added.
 */
package com.example.util

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/// The OkHttp client used for requests made on a call's path.
///
/// Derived from the pinned client, with tight timeouts so that a slow or
/// stalled network cannot hold a call up for long.
object CallPathClient {

    const val CONNECT_TIMEOUT_MS = 1_200L
    const val READ_TIMEOUT_MS = 1_500L
    const val WRITE_TIMEOUT_MS = 1_200L
    /**
     * The call timeout caps the whole request, connect, write and read together, at two seconds,
     * even when each phase stays within its own limit.
     */
    const val CALL_TIMEOUT_MS = 2_000L

    /**
     * By default lazy builds the client once, with synchronization, on first access.
     */
    val client: OkHttpClient by lazy {
        AppConfig.buildPinnedClient().newBuilder()
            .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // A failed connection is not retried; the request fails fast instead.
            .retryOnConnectionFailure(false)
            .build()
    }
}

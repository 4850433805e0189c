/*
 * Holds timing limits for call matching and cloud name lookups.
 */
package com.example

private const val CALL_LOOK_AROUND_MS = 5 * 60 * 1000L // 5 minutes
private const val CLOUD_NAME_LOOKUP_TIMEOUT_MS = 2500L

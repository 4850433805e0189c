/*
 * Passes download progress to the listener and reads the running byte count from a shared
 * Ref.LongRef at call time.
 */
package com.example.util

import kotlin.jvm.internal.Ref

fun reportProgress(
    onProgress: (Int, Long, Long, Float) -> Unit,
    percent: Int,
    total: Ref.LongRef,
    fileLength: Long,
    speedMbps: Float
) {
    onProgress(percent, total.element, fileLength, speedMbps)
}

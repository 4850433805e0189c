/*
 * Forwards the values held in the two refs to onResult, unchanged.
 */
package com.example.util

import kotlin.jvm.internal.Ref

internal suspend fun delinkDeviceResult(onResult: (Boolean, String) -> Unit, success: Ref.BooleanRef, res: Ref.ObjectRef<String>) {
    onResult(success.element, res.element)
}

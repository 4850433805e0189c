/*
 * Outcome of a cloud post; callers read kind only when accepted is false.
 */
package com.example.util

internal class CloudCallResult(
    val accepted: Boolean,
    val kind: CloudFailureKind? = null,
)

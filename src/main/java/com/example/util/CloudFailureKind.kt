/*
 * Lists the categories into which a cloud failure is sorted.
 */
package com.example.util

/**
 * Почему облако отказало.
 */
enum class CloudFailureKind {
    OFFLINE,
    UNAVAILABLE,
    SIGN_IN_REQUIRED,
    OTHER_ACCOUNT,
    REJECTED
}

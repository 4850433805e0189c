@file:JvmName("SignInAttemptRepositoryKt")

package com.example.data.repository

/**
 * Log tag; filter Logcat with `tag:WHO_CHECKING_MY_PHONE`.
 */
const val TAG_WHO_CHECKING_MY_PHONE = "WHO_CHECKING_MY_PHONE"

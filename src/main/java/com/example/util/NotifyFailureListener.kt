/*
 * Passes a sync failure's message to the error callback without letting the callback's exceptions
 * escape.
 */
package com.example.util

/**
 * ارسال ایمن پیام خطا به کنترل‌گر انتسابی.
 */
internal fun notifyFailureListener(onError: (String) -> Unit, failure: CrmSyncFailure) {
    try {
        onError(failure.message)
    } catch (e: Exception) {
        // Only the exception's class name is logged.
        SafeLog.w("CloudBusinessCrm", "a failure notice could not be delivered: ${e.javaClass.simpleName}")
    }
}

/*
 * Deletes every call logged for one phone number, then emits a toast whose wording is built from
 * the returned count under the one-person scope.
 */
package com.example.ui

internal suspend fun deleteCallLogsForPhone(model: WhoCallerViewModel, phone: String) {
    val removed = model.removeCallsForPhoneFromPhoneHistory(phone)
    val msg = CallHistoryDeleteWords.message(CallHistoryDeleteWords.Scope.ONE_PERSON, removed)
    model._toastEvent.emit(msg)
}

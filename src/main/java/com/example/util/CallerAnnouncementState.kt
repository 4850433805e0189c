/*
 * Keeps the name to announce and the number of the call in progress in two volatile fields,
 * written by beginCall, updateName and forget. Both write paths first ask isAnotherCall whether
 * the incoming number differs from the stored one, and drop the stale name before storing
 * anything. Choosing names and comparing numbers is left to CallerAnnouncementRules.
 */
package com.example.util

// Per-call state for the caller name announcement. Keeps a name only while
// it describes the call in progress, keyed by the call's phone number;
// forgotten on call end.
class CallerAnnouncementState {
    @Volatile
    private var knownName: String? = null
    @Volatile
    private var knownPhone: String? = null

    val name: String? get() = knownName

    // A different live number discards the last call's cached name. An
    // equal number keeps it. Returns the name to speak now.
    fun beginCall(callerName: String?, phone: String?): String? {
        if (isAnotherCall(phone)) knownName = null
        // A null or blank number never overwrites the stored one, so the next comparison still
        // uses the last real number.
        if (!phone.isNullOrBlank()) knownPhone = phone
        // The rules choose between the name already kept for this call and
        // the platform name reported now.
        val platformName = callerName?.trim()
        knownName = CallerAnnouncementRules.chooseName(knownName, platformName)
        return knownName
    }

    // A real name that resolved later replaces the known one; a name kept
    // for another number is discarded first. Names that are not real are
    // ignored.
    fun updateName(name: String?, phone: String?): String? {
        val real = name?.trim().orEmpty()
        if (!CallerAnnouncementRules.isRealName(real)) return knownName
        if (isAnotherCall(phone)) knownName = null
        knownName = real
        if (!phone.isNullOrBlank()) knownPhone = phone
        return knownName
    }

    fun forget() {
        knownName = null
        knownPhone = null
    }

    /**
     * False when either number is null or blank, so a missing number never clears the kept name.
     */
    private fun isAnotherCall(phone: String?): Boolean {
        val known = knownPhone
        return !known.isNullOrBlank() &&
                !phone.isNullOrBlank() && !CallerAnnouncementRules.isSameCall(known, phone)
    }
}

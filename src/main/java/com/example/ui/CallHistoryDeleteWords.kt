/*
 * Builds the confirmation text shown after a call-history delete from how wide the delete was and
 * whether the phone's own log was also cleared. A phone-level clear gives one complete sentence.
 * Otherwise, a sentence for the scope is joined to a fixed note that the phone log was left
 * untouched, and then to a clause about the next step.
 */
package com.example.ui

/// The words WhoCaller shows the person when it deletes one or more entries from its call history.
///
/// This object turns "what scope of delete" and "was it also removed from the phone's own call history?"
/// into a message the person can read. The caller reports whether the phone-level delete happened; this
/// object decides which sentence to show.
object CallHistoryDeleteWords {

    /// How wide the person's delete request was.
    enum class Scope {
        /// Just the one entry in WhoCaller's list.
        ONE_CALL,
        /// Every entry for the same phone number.
        ONE_PERSON,
        /// Everything in WhoCaller's call history.
        ALL_HISTORY
    }

    /// The sentence to show after a delete.
    ///
    /// `clearedOnPhone` is true when the entries were also removed from the phone's own call history.
    /// `askedForPermission` is true when the person has just been asked for the permission to clear it
    /// there too, so the message can say so.
    fun message(
        scope: Scope,
        clearedOnPhone: Boolean,
        askedForPermission: Boolean = false
    ): String {
        // When the phone log was cleared, askedForPermission is ignored, and the method returns
        // early with one of three complete sentences.
        if (clearedOnPhone) {
            return when (scope) {
                Scope.ONE_CALL ->
                    "Removed from WhoCaller and from your phone's call history."
                Scope.ONE_PERSON ->
                    "Every call to this number is gone from WhoCaller and from your phone's call history."
                Scope.ALL_HISTORY ->
                    "Your call history is clear in WhoCaller and on your phone."
            }
        }
        // Each `when` covers every Scope, so adding a Scope value requires a new sentence here and
        // in the branch above.
        val what = when (scope) {
            Scope.ONE_CALL -> "Removed from WhoCaller."
            Scope.ONE_PERSON -> "Every call to this number is gone from WhoCaller."
            Scope.ALL_HISTORY -> "WhoCaller's call history is clear."
        }
        // For example, ONE_CALL with both flags false gives the one-call sentence, then the
        // untouched-log note, then the promise to ask for permission next time.
        val nextStep =
            if (askedForPermission)
                "we asked for permission to clear it there too."
            else
                "we will ask you for permission the next time you clear a call."
        return "$what Your phone's own call history was left untouched — $nextStep"
    }
}

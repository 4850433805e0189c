/*
 * Loads the stored comments for a caller and returns them in a load-parts object where only the
 * comments are set.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog

private suspend fun loadLocalProfilePart(
    context: Context,
    caller: CallerEntity
): CallerProfileLoadParts {
    val comments = try {
        WhoCallerDatabase.getDatabase(context).phoneCommentDao()
            .getCommentsForPhoneList(
                caller.phone,
                Regex("[^\\d+]").replace(caller.phone, ""),
                PhoneNumberNormalizer.normalize(caller.phone)
            )
    } catch (e: Exception) {
        SafeLog.w(
            "CallerProfileDialog",
            "Something in this part did not work",
            e
        )
        // On failure the list is empty, so callers cannot tell an error from a number with no
        // comments.
        emptyList()
    }
    return CallerProfileLoadParts(
        localReviews = comments
    )
}

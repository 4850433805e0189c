/*
 * Fetches the cloud copy of a caller by phone number, but only when isGeneric is true; otherwise
 * no request is made.
 */
package com.example.ui.components

import com.example.data.api.HostingerSyncService
import com.example.data.model.CallerEntity
import com.example.util.SafeLog

private suspend fun loadCloudProfilePart(
    isGeneric: Boolean,
    caller: CallerEntity
): CallerProfileLoadParts {
    var hostedCloudCaller: CallerEntity? = null
    if (isGeneric) {
        // A failed fetch is logged and leaves the value null, so the result looks the same as for
        // a caller that is not generic.
        try {
            hostedCloudCaller = HostingerSyncService.getCallerFromCloud(caller.phone)
        } catch (e: Exception) {
            SafeLog.w(
                "CallerProfileDialog",
                "Something in this part did not work",
                e
            )
        }
    }
    return CallerProfileLoadParts(
        cloudCaller = hostedCloudCaller
    )
}

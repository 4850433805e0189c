/*
 * Wraps the manager's fixed stage-change-not-allowed message in a CrmSyncFailure and hands it to
 * reportFailure with the caller's callback.
 */
package com.example.util

import android.content.Context

/** Reports to the caller that the requested stage change is not allowed. */
internal suspend fun reportStageChangeNotAllowed(appContext: Context, onError: (String) -> Unit) {
    CloudBusinessCrmManager.reportFailure(
        appContext,
        CrmSyncFailure(CloudBusinessCrmManager.stageChangeNotAllowedMessage),
        onError,
    )
}

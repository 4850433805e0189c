/*
 * Forwards the saved alarm to an optional callback. A null callback makes this a no-op.
 */
package com.example.ui.components

import com.example.data.model.CallAlarmEntity

/** Hands the scheduled alarm to the host, if it listens. */
internal fun notifyFollowUpScheduled(
    onFollowUpScheduled: ((CallAlarmEntity) -> Unit)?,
    entity: CallAlarmEntity
) {
    onFollowUpScheduled?.invoke(entity)
}

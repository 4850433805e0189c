/*
 * A failed shared-workspace (cloud CRM) call as the user is told of it: why the cloud refused,
 * when that is known, and the message to show.
 */
package com.example.util

data class CrmSyncFailure(val kind: CloudFailureKind?, val message: String) {
    constructor(message: String) : this(null, message)
}

/*
 * Suspend entry point that restores the persisted call state through CallManager.
 */
package com.example

internal suspend fun restoreCallStateOnInit() {
    CallManager.restorePersistedCallState()
}

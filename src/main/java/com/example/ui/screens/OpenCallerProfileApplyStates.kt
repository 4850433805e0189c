/*
 * Holds an already-loaded caller profile (comments, call history and resolved caller) and writes
 * it into three Compose MutableState holders in one call, so any UI reading those states
 * recomposes with the new values.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.data.model.PhoneCommentEntity

internal class OpenCallerProfileApplyStates(
    private val comments: List<PhoneCommentEntity>,
    private val logs: List<CallLogEntity>,
    private val resolvedCaller: CallerEntity,
    private val selectedProfileCommentsDelegate: MutableState<List<PhoneCommentEntity>>,
    private val selectedProfileHistoryDelegate: MutableState<List<CallLogEntity>>,
    private val selectedProfileCallerDelegate: MutableState<CallerEntity?>
) {
    /**
     * The loader calls this on Dispatchers.Main once every lookup has finished, setting comments,
     * then history, then caller.
     */
    fun applyStates() {
        selectedProfileCommentsDelegate.value = comments
        selectedProfileHistoryDelegate.value = logs
        selectedProfileCallerDelegate.value = resolvedCaller
    }
}

/*
 * Passes the opened attempt's id to SignInAttemptRecorder.remove, then clears openAttempt.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.model.SignInAttemptEntity
import com.example.security.SignInAttemptRecorder

private suspend fun removeOpenedAttempt(
    context: Context,
    opened: SignInAttemptEntity,
    openAttempt: MutableState<SignInAttemptEntity?>,
) {
    SignInAttemptRecorder.remove(context, opened.id)
    // Cleared only after remove returns, so an exception from remove leaves the attempt still
    // open.
    openAttempt.value = null
}

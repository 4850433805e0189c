/*
 * Writes each text-field value straight into the rename state, with no trimming or checks.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class RenameInputUpdater(
    private val renameInput: MutableState<String>
) : Function1< String, Unit> {


    override operator fun invoke(
        it: String,
    ) {
        renameInput.value = it
    }
}

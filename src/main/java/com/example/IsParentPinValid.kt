/*
 * Checks an entered parent PIN by delegating to the view model.
 */
package com.example

import com.example.ui.WhoCallerViewModel

suspend fun isParentPinValid(viewModel: WhoCallerViewModel, entered: String): Boolean {
    return viewModel.verifyParentPin(entered)
}

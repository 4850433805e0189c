/*
 * Draws the lazy-list row for one index. It looks up the app and passes the shared
 * isAlreadyDefault flag. A click calls onRequestWhoCaller for this app's own entry, and
 * onChooseOtherApp with the label for any other app.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DefaultCallerChooserItemContent(
    private val items: List<DefaultCallerApp>,
    private val isAlreadyDefault: Boolean,
    private val onRequestWhoCaller: () -> Unit,
    private val onChooseOtherApp: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        DefaultCallerAppRow(
            app = app,
            isAlreadyDefault = isAlreadyDefault,
            onClick = {
                if (app.isWhoCaller) onRequestWhoCaller() else onChooseOtherApp(app.label)
            },
        )
    }
}

/*
 * Passes only the height of each measured size to the shared list measures; the width is ignored.
 */
package com.example.ui.screens

import androidx.compose.ui.unit.IntSize

/** Report the latest rendered row height to [DialerListMeasures]. */
internal class CallLogCardHeightReporter(
    private val listMeasures: DialerListMeasures,
) : (IntSize) -> Unit {

    override fun invoke(size: IntSize) {
        listMeasures.card(size.height)
    }
}

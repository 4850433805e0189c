/*
 * Follows a drag over the scratch card, keeps every touch point for drawing and marks the cells of
 * a 10-by-6 grid as they are scratched. Each newly scratched cell raises the shared counter and
 * gives a light haptic tick. When the count reaches 22, the card is revealed,
 * recordScratchTelemetry is called with the coupon code, and a stronger haptic plays. cellGrid is
 * mutated in place and must hold at least totalCells entries.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

suspend fun PointerInputScope.detectScratchDrag(
    isRevealedState: MutableState<Boolean>,
    scratchPathsState: MutableState<List<Offset>>,
    totalCells: Int,
    cellGrid: BooleanArray,
    haptic: HapticFeedback,
    currentCoupon: BrandScratchCoupon,
    scratchedCellsCountState: MutableIntState,
    coroutineScope: CoroutineScope,
    hasRecordedScratchState: MutableState<Boolean>,
    deviceId: String,
    context: Context,
    userPhone: String,
    userEmail: String
) {
    if (isRevealedState.value) return

    detectDragGestures { change, _ ->
        change.consume()
        // Building a new list on each move lets observers of the state see the change.
        scratchPathsState.value = scratchPathsState.value + change.position

        // Map the touch point onto a 10 x 6 grid of scratch cells
        val col = (change.position.x / (size.width / 10)).toInt().coerceIn(0, 9)
        val row = (change.position.y / (size.height / 6)).toInt().coerceIn(0, 5)
        val index = row * 10 + col

        // If totalCells is below 60, grid cells past it are ignored.
        if (index in 0 until totalCells) {
            // Each cell counts only once, so stroking over the same area again does not advance
            // the reveal.
            if (!cellGrid[index]) {
                cellGrid[index] = true
                scratchedCellsCountState.intValue = scratchedCellsCountState.intValue + 1
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)

                // Reveal the card once enough cells have been scratched
                if (scratchedCellsCountState.intValue >= 22) {
                    // A threshold of 22 out of 60 cells is roughly a third of the card.
                    isRevealedState.value = true
                    recordScratchTelemetry(
                        coroutineScope, hasRecordedScratchState, deviceId, context, userPhone,
                        userEmail, currentCoupon.code
                    )
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
            }
        }
    }
}

/*
 * Supplies the content of a FlowRow on the calls screen. When hasValidDigitsForWA is true, it
 * shows a GPayPill for targetWaPhone labelled with grouped.displayName; otherwise it shows
 * nothing. Clicking the pill passes a GPayLaunchOutcome to a remembered handler, which launches
 * sayGPayIsMissing on messageScope with snackbarHostState. The Composer must see its groups
 * started and ended in matching order on every pass.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.example.ui.components.GPayPill
import com.example.util.GPayLaunchOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CallsScreenFlowRowContent(
  private val hasValidDigitsForWA: Boolean,
  private val targetWaPhone: String,
  private val grouped: GroupedCallLog,
  private val messageScope: CoroutineScope,
  private val snackbarHostState: SnackbarHostState,
) : Function3<FlowRowScope, Composer, Int, Unit> {
  override operator fun invoke(
    `$this$FlowRow`: FlowRowScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C:CallsScreen.kt#2thlc2")
    // Work is skipped only when bit 4 of $changed is set, bit 0 is clear and the composer is
    // skipping; for example, 16 can skip, but 17 never does.
    if ((`$changed` and 17) != 16 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(
          694926971,
          `$changed`,
          -1,
          "com.example.ui.screens.CallsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CallsScreen.kt:3796)",
        )
      }
      // Each branch opens its own replace group with a distinct key, so toggling the flag swaps
      // the slot content instead of misaligning it.
      if (hasValidDigitsForWA) {
        `$composer`.startReplaceGroup(827133727)
        sourceInformation(`$composer`, "3800@210194L355,3797@209923L688")
        // Remembered click handler, recreated only when the message scope changes
        sourceInformationMarkerStart(`$composer`, 2104901918, "CC(remember):CallsScreen.kt#9igjgp")
        val invalid = `$composer`.changedInstance(messageScope)
        var remembered = `$composer`.rememberedValue()
        // Composer.Empty means nothing has been stored yet, as on the first composition.
        if (invalid || remembered === Composer.Empty) {
          remembered = { outcome: GPayLaunchOutcome ->
            messageScope.launch {
              sayGPayIsMissing(snackbarHostState, outcome)
            }
            Unit
          }
          `$composer`.updateRememberedValue(remembered)
        }
        // rememberedValue returns an untyped value, so the cast restores the handler type.
        @Suppress("UNCHECKED_CAST")
        val onGPayClick = remembered as (GPayLaunchOutcome) -> Unit
        sourceInformationMarkerEnd(`$composer`)
        // Mask 24 leaves the last two parameters at their defaults
        GPayPill(
          targetWaPhone,
          grouped.displayName,
          onGPayClick,
          null,
          null,
          `$composer`,
          0,
          24,
        )
        `$composer`.endReplaceGroup()
      } else {
        `$composer`.startReplaceGroup(827910215)
        `$composer`.endReplaceGroup()
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping keeps the output of the last composition.
      `$composer`.skipToGroupEnd()
    }
  }
}

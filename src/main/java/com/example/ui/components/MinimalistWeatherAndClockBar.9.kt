/*
 * Lays out a one-row world-clock readout inside a TronReadoutPlate, made of a left mark or step
 * control, a city label, a fixed-width time and a right mark or step control. The inner Box writes
 * its measured width into remembered state, and each recomposition splits that width among the
 * slots, so only the city slot changes size with the plate. When showStepControls is true, both
 * side icons are replaced by TronStepControl calls wired to onPrevious and onNext.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronType
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronText
import com.example.ui.theme.tronTextSecondary

/**
 * Used as the side-slot width when step controls are shown, in place of TronClockMarkSlot.
 */
private val TronTouchTarget = 48.dp
private val TronClockTimeSlot = 54.dp
private val TronClockMarkSlot = 18.dp
/**
 * Floor for the city slot, used whenever the computed remainder is smaller.
 */
private val TronCitySlotMin = 44.dp

@Composable
fun TronClockReadout(
    cityLabel: String,
    timeText: String,
    showStepControls: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier
) {
    TronReadoutPlate(modifier = modifier) {
        val density = LocalDensity.current
        // Starts at 0.dp, so the first composition falls back to the 44dp city minimum until
        // onSizeChanged reports a width and the new state value triggers recomposition.
        var plateWidth by remember { mutableStateOf(0.dp) }
        // onSizeChanged follows padding in the chain, so plateWidth is the width inside the 6dp
        // horizontal insets.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp)
                .onSizeChanged { plateWidth = with(density) { it.width.toDp() } },
            contentAlignment = Alignment.TopStart
        ) {
            // Side slots grow to touch-target size when the step controls are shown.
            val markSlot = if (showStepControls) TronTouchTarget else TronClockMarkSlot
            // The city label takes what is left after both side slots, the time slot and the spacers.
            val cityWidth =
                (plateWidth - markSlot * 2f - TronClockTimeSlot - 12.dp)
                    .coerceAtLeast(TronCitySlotMin)
            // Stays at 54dp whatever the plate width, so the city slot absorbs every change in
            // size.
            val timeWidth = TronClockTimeSlot
            // With plateWidth 200dp and no step controls, cityWidth is 200 - 36 - 54 - 12 = 98dp.
            // With step controls it is 200 - 96 - 54 - 12 = 38dp, which is raised to 44dp.
            Row(
                Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                if (showStepControls) {
                    TronStepControl(onPrevious, "<")
                } else {
                    Box(
                        Modifier.width(markSlot),
                        contentAlignment = Alignment.Center
                    ) {
                        TronIcon(
                            Icons.Default.Public,
                            contentDescription = "World Clock",
                            Modifier.size(14.dp),
                            tronGoldBright
                        )
                    }
                }
                // The three 4dp spacers make up the 12dp subtracted in cityWidth, so adding or
                // resizing a spacer means changing that figure too.
                Spacer(Modifier.width(4.dp))
                // cityWidth is passed both as the modifier width and to TronFittedLabel, so both
                // work from the same width.
                TronNeonText(
                    cityLabel,
                    Modifier.width(cityWidth),
                    tronTextSecondary,
                    tronEnergy,
                    TronFittedLabel(cityLabel, TronType.hudCaption, cityWidth),
                    height = 5.dp
                )
                Spacer(Modifier.width(4.dp))
                TronNeonText(
                    timeText,
                    Modifier.width(timeWidth),
                    tronText,
                    tronEnergy,
                    TronFittedLabel(timeText, TronType.meta, timeWidth),
                    height = 6.dp
                )
                Spacer(Modifier.width(4.dp))
                // Checks the same flag as the left side, so both sides show controls or both show
                // icons.
                if (showStepControls) {
                    TronStepControl(onNext, ">")
                } else {
                    Box(
                        Modifier.width(markSlot),
                        contentAlignment = Alignment.Center
                    ) {
                        TronIcon(
                            Icons.Default.Schedule,
                            contentDescription = "Manage Timezones",
                            Modifier.size(14.dp),
                            tronGoldBright
                        )
                    }
                }
            }
        }
    }
}

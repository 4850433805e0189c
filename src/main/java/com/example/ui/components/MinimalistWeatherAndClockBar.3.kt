/*
 * Draws a world-clock pill that shows one city's flag, shortened name and local time, chosen from
 * a caller-owned list by a caller-owned index. All state comes in as Compose state holders: the
 * index, the current timestamp and the picker-visibility flag are read here and written back by
 * clicks, so the caller decides when time ticks and what the picker does. The formatter is cached
 * per timezone id, so a new timestamp only reformats the text.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.fluid
import com.example.util.WorldClockManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/*
 * Shows the selected city's local time in a rounded pill. Tapping the pill opens the
 * timezone picker; with more than one city, arrows on both sides cycle through them.
 */
@Composable
private fun ClockPill(
    isEnabled: Boolean,
    worldClocks: List<WorldClockManager.WorldClockCity>,
    selectedClockIndexState: MutableIntState,
    currentTimestamp: MutableState<Date>,
    showTimezonePicker: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // When disabled nothing is emitted at all, so the pill takes no layout space.
    if (isEnabled) {
        val clockSize = worldClocks.size
        val currentClockIndex = selectedClockIndexState.intValue
        // Wraps any stored index, even a negative one, into range; with 3 clocks, -1 gives ((-1 %
        // 3) + 3) % 3 = 2 and 7 gives 1.
        val safeIndex = if (clockSize > 0) ((currentClockIndex % clockSize) + clockSize) % clockSize else 0
        val selectedCity = worldClocks.getOrNull(safeIndex) ?: worldClocks.first()
        
        // Caps the name at nine characters, so "Los Angeles" becomes "Los Angel" before the
        // ellipsis rule below applies.
        val truncatedName = selectedCity.name.take(9)
        val zId = selectedCity.timeZoneId
        // Keyed on the zone id, the formatter is built once per city and reused across
        // recompositions; switching cities builds a new one.
        val sdf = remember(zId) {
            val tz = try {
                TimeZone.getTimeZone(zId)
            } catch (e: Exception) {
                // If looking up the zone throws, the time is shown in the device's default zone.
                TimeZone.getDefault()
            }
            SimpleDateFormat("hh:mm a", Locale.getDefault()).apply {
                timeZone = tz
            }
        }
        // Reading the timestamp state here means any caller update to it recomposes and reformats
        // the displayed time.
        val clockDisplay = sdf.format(currentTimestamp.value)

        val isMultipleClocks = clockSize > 1
        // Taps anywhere on the pill open the picker, except where the arrow buttons drawn later on
        // top take the tap first.
        Box(
            modifier = modifier
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable { showTimezonePicker.value = true }
        ) {
            // The Surface is 34dp tall and centred inside a box at least 48dp tall, which leaves
            // room for the taller arrow buttons.
            val pillShape = RoundedCornerShape(10.dp)
            Surface(
                shape = pillShape,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp)
                    .align(Alignment.Center)
                    .clip(pillShape)
            ) {
                // The 48dp side padding with several clocks matches the width of each overlaid
                // arrow button, so the text never sits under an arrow.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = if (isMultipleClocks) 48.dp else 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With one clock, SpaceBetween puts this icon at the left edge, the Schedule
                    // icon at the right, and the weighted text row between them.
                    if (!isMultipleClocks) {
                        TronIcon(Icons.Default.Public, "World Clock", modifier = Modifier.size(13.dp), tint = MaterialTheme.colorScheme.primary, size = 13.dp)
                    }
                    
                    // Weight 1f lets this row take all leftover width, so the name and time stay
                    // centred between the side icons or arrows.
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight with fill = false lets only the name shrink and ellipsize
                        // when space runs short, while the time keeps its full width.
                        Text(
                            text = "${selectedCity.flagEmoji} $truncatedName",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp.fluid(),
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = clockDisplay,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 11.5.sp.fluid(),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    if (!isMultipleClocks) {
                        TronIcon(Icons.Default.Schedule, "Manage Timezones", modifier = Modifier.size(13.dp), tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f), size = 13.dp)
                    }
                }
            }

            // Superimposed navigation arrows
            if (isMultipleClocks) {
                // Steps back with wraparound; with 3 clocks, index 0 becomes (0 - 1 + 3) % 3 = 2.
                IconButton(
                    onClick = {
                        val currentIndex = selectedClockIndexState.intValue
                        val nextIndex = (currentIndex - 1 + worldClocks.size) % worldClocks.size
                        selectedClockIndexState.intValue = nextIndex
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .align(Alignment.CenterStart)
                ) {
                    Icon(Icons.Default.ChevronLeft, contentDescription = null)
                }
                // Steps forward with wraparound; with 3 clocks, index 2 becomes (2 + 1) % 3 = 0.
                IconButton(
                    onClick = {
                        val currentIndex = selectedClockIndexState.intValue
                        val nextIndex = (currentIndex + 1) % worldClocks.size
                        selectedClockIndexState.intValue = nextIndex
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .align(Alignment.CenterEnd)
                ) {
                    Icon(Icons.Default.ChevronRight, contentDescription = null)
                }
            }
        }
    }
}

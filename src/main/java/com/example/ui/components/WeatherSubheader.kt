/*
 * One line of the current weather, as WeatherService last published it: the condition's emoji,
 * the temperature, the condition (or how old the reading is) and, when asked for, the city. Until a
 * reading exists it shows the service's short status message.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.util.WeatherService

/** The weather line; [showCity] adds the reading's city, [horizontalPadding] insets the row. */
@Composable
fun WeatherSubheader(
    modifier: Modifier = Modifier,
    showCity: Boolean = true,
    horizontalPadding: Dp = 16.dp,
) {
    val weather by WeatherService.weatherState.collectAsState()
    val message by WeatherService.weatherShortMessage.collectAsState()
    Row(
        modifier.padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val reading = weather
        if (reading == null) {
            Text("📍", fontSize = 13.sp)
            Text(message.ifBlank { "Finding location" }, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Row
        }
        Text(WeatherService.getWeatherIconEmoji(reading.weatherCode, reading.isDay), fontSize = 13.sp)
        Text("${reading.currentTempC}°", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        val age = WeatherService.shortAgeHint(reading)
        Text(
            age.ifBlank { reading.condition } + if (showCity && reading.city.isNotBlank()) " · ${reading.city}" else "",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

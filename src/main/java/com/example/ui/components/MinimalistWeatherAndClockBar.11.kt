/*
 * Shows a settings panel for choosing where weather data comes from: the device location, gated by
 * a runtime permission request, or a city typed in or tapped from a short list. Every path hands
 * off to WeatherService, either by launching refresh on a composition-scoped coroutine or by
 * calling setManualCity, and then calls one of the caller's callbacks. The typed text lives only
 * in this composable's remembered state, and the header style switches on LocalIsTronTheme.
 */
package com.example.ui.components

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronType
import com.example.ui.theme.fluid
import com.example.util.WeatherService
import kotlinx.coroutines.launch

/**
 * onLocationRequested fires only when coarse location is already granted. onCitySelected fires
 * after either kind of manual city choice. onClose is wired only to the close icon.
 */
@Composable
private fun WeatherLocationModal(
    onLocationRequested: () -> Unit,
    onClose: () -> Unit,
    onCitySelected: () -> Unit
) {
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when the panel leaves composition, so an
    // in-flight refresh does not outlive it.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // The value is kept across recompositions. It is reset to empty only after a successful Set.
    var typedCity by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    val isTronBg = LocalIsTronTheme.current

    // The callback never reads the grant map, so refresh is launched whether the user allows or
    // denies. onLocationRequested is not called on this path.
    val permLauncher = rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) {
        scope.launch { WeatherService.refresh(ctx) }
    }

    Column(modifier = Modifier.padding(18.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Only the plain Text takes weight(1f). That lets a long title wrap to two lines and
            // then ellipsize while the 48dp close button keeps its space.
            if (isTronBg)
                TronNeonText("🌤️ Local Weather Settings", color = TronGoldBright, glowColor = TronGold, style = TronType.displayName, shadowRadius = 10.dp)
            else
                Text("🌤️ Local Weather Settings", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = onClose, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "Close",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Horizontal padding is zero because the enclosing Column already insets its content by
        // 18dp.
        WeatherSubheader(modifier = Modifier.fillMaxWidth(), showCity = false, horizontalPadding = 0.dp)
        Spacer(Modifier.height(14.dp))
        // ── Auto location ──
        Button(
            onClick = {
                // Refresh directly when location access is already granted, otherwise ask for it first
                if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // launch returns at once, so onLocationRequested runs before the refresh
                    // finishes.
                    scope.launch { WeatherService.refresh(ctx) }
                    onLocationRequested()
                } else {
                    // Both coarse and fine are requested, but the check above looks only at
                    // coarse. A later tap therefore takes the direct path if just coarse was
                    // granted.
                    permLauncher.launch(arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION))
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.pill
        ) {
            TronUiText("📍 Update GPS Location", fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
        Spacer(Modifier.height(12.dp))

        // ── Manual city ──
        Text("Or Set City Manually:", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = typedCity,
            onValueChange = { typedCity = it },
            placeholder = { Text("City name…", fontSize = 11.5.sp) },
            trailingIcon = {
                Box(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clickable {
                            // Trimming makes whitespace-only input a no-op. For example, "  Oslo "
                            // is stored as "Oslo". On an empty result the field keeps its text and
                            // no callback fires.
                            val t = typedCity.trim()
                            if (t.isNotEmpty()) {
                                WeatherService.setManualCity(ctx, t)
                                typedCity = ""
                                onCitySelected()
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The surrounding Box's 48dp minimum height gives the short "Set" label a
                    // full-size touch target inside the field.
                    Text("Set", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(horizontal = 8.dp))
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.pill
        )

        Spacer(Modifier.height(10.dp))
        // Quick city chips
        val quickCities = listOf("Bangalore","Mumbai","Delhi","London","New York","Dubai","Singapore")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Only the first four names become chips (Bangalore, Mumbai, Delhi, London). A tap
            // sets the city directly and, unlike the text field, leaves typedCity untouched.
            quickCities.take(4).forEach { city ->
                Surface(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clip(AppShape.pill)
                        .clickable { WeatherService.setManualCity(ctx, city); onCitySelected() },
                    shape = AppShape.pill,
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                ) {
                    // The inner Box repeats the 48dp minimum so the label is centred vertically
                    // within the clickable Surface's height.
                    Box(modifier = Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
                        Text(city, modifier = Modifier.padding(horizontal = 8.dp), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // API attribution
        Text("Weather from MET Norway", modifier = Modifier.fillMaxWidth(), fontSize = fluid(10.5.sp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/*
 * Renders one alarm as a card: title, recipient with a 12-hour time and repeat type, an enable
 * switch, a stop button, and a status chip. Both controls launch coroutines in the supplied scope
 * that write modified copies of the alarm through the database's alarm DAO. The leading mark of
 * the status string picks the chip's colors.
 */
package com.example.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.ui.theme.AppShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each control acts on the alarm value from the latest composition and writes a full copy of it,
 * so every other field is saved as it stood at that composition.
 */
@Composable
private fun AlarmRowContent(
    status: String,
    alarm: CallAlarmEntity,
    scope: CoroutineScope,
    db: WhoCallerDatabase,
    context: Context,
    prefs: SharedPreferences
) {
    val latestAlarm by rememberUpdatedState(alarm)
    Column(modifier = Modifier.padding(14.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(alarm.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // A blank or whitespace-only recipient name is shown as "Family Member".
                val senderName = alarm.targetRecipientName.ifBlank { "Family Member" }
                // Converts the 24-hour fields to 12-hour text. Hour 0 becomes 12 AM, 12 stays 12
                // PM and 13 becomes 01 PM. For example, hour 9 and minute 5 give "09:05 AM".
                val timeStr = String.format("%02d:%02d %s", if (alarm.hour % 12 == 0) 12 else alarm.hour % 12, alarm.minute, if (alarm.hour >= 12) "PM" else "AM")
                Text("For: $senderName • $timeStr (${alarm.repeatType})", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The switch shows alarm.isEnabled, so it moves only after a new alarm value
                // arrives from the update.
                Switch(checked = alarm.isEnabled, onCheckedChange = { checked ->
                    scope.launch { db.alarmDao().update(alarm.copy(isEnabled = checked)) }
                }, modifier = Modifier.scale(0.8f))
                // Stop clears isActive at once. After 5000 ms on the main looper, it writes back
                // the isActive value read at tap time onto the latest composed alarm.
                IconButton(onClick = {
                    val originalIsActive = alarm.isActive
                    scope.launch { db.alarmDao().update(alarm.copy(isActive = false)) }
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ scope.launch { db.alarmDao().update(latestAlarm.copy(isActive = originalIsActive)) } }, 5000)
                }, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Stop, null, tint = Color(0xFFEF5350), modifier = Modifier.size(20.dp)) }
            }
        }
        Spacer(Modifier.height(8.dp))
        // A ✅ prefix gives a green chip and a ❌ prefix a red one, each with a 15% alpha fill and a
        // 50% alpha border. Any other status uses the theme's variant colors.
        Surface(modifier = Modifier.fillMaxWidth(), shape = AppShape.chip, color = when { status.startsWith("✅") -> Color(0xFF10B981).copy(0.15f); status.startsWith("❌") -> Color(0xFFEF4444).copy(0.15f); else -> MaterialTheme.colorScheme.surfaceVariant }, border = BorderStroke(0.8.dp, when { status.startsWith("✅") -> Color(0xFF10B981).copy(0.5f); status.startsWith("❌") -> Color(0xFFEF4444).copy(0.5f); else -> MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f) })) {
            Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The text color follows the same prefix rule, using lighter green and red tones.
                Text(status, color = when { status.startsWith("✅") -> Color(0xFF34D399); status.startsWith("❌") -> Color(0xFFFF8A80); else -> MaterialTheme.colorScheme.onSurfaceVariant }, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/*
 * Draws one alarm card in a lazy list. It takes the alarm at the given index and reads that
 * alarm's saved status text from preferences. Both go, with the database, scope and context, into
 * AlarmCardBody inside a tinted surface.
 */
package com.example.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.ui.theme.AppShape
import kotlinx.coroutines.CoroutineScope

// ──────────────────────────────────────────────────────────────────────────────────
// Health alarm list item
// ──────────────────────────────────────────────────────────────────────────────────
private class AlarmItemContent(
    private val items: List<CallAlarmEntity>,
    private val healthStatusSp: SharedPreferences,
    private val scope: CoroutineScope,
    private val db: WhoCallerDatabase,
    private val context: Context
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws here; the caller must pass indices within the list size.
        val alarm = items[index]
        // Keyed on alarm.id, the read runs once per id. A later write to "status_<id>" is not
        // shown until the id changes or the item leaves composition. For id 7 the key read is
        // "status_7".
        val statusTag = remember(alarm.id) {
            // The elvis repeats the default so statusTag is a non-null String even when getString
            // hands back null.
            healthStatusSp.getString("status_${alarm.id}", "\u23F3 Scheduled — waiting for ringing confirmation")
                ?: "\u23F3 Scheduled — waiting for ringing confirmation"
        }

        // Full-width card with surfaceVariant at 45% alpha and a 1dp outline at 35% alpha.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.card,
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
        ) {
            AlarmCardBody(
                statusTag = statusTag,
                alarm = alarm,
                scope = scope,
                db = db,
                context = context,
                healthStatusSp = healthStatusSp
            )
        }
    }
}

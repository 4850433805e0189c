/*
 * Renders one alarm as a card in a lazy list. It sorts the alarm into a category from its target
 * type, alarm type or title, and maps that category to an accent color. It styles the card
 * differently in tron mode. The category flags and color are then passed, with the shared scope,
 * database and dialog state, to AlarmCardContent, which draws the card's inside.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.ui.components.TronCutShape
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AmberLight
import com.example.ui.theme.BlueLight
import com.example.ui.theme.GreenLight
import com.example.ui.theme.PinkLight
import com.example.ui.theme.TronSurface
import com.example.ui.theme.VideoActionPurple
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the row list and shared state once, so every row renders from the same instance and only
 * the index varies.
 */
private class AlarmItemContent(
    private val items: List<CallAlarmEntity>,
    private val tronMode: Boolean,
    private val scope: CoroutineScope,
    private val db: WhoCallerDatabase,
    private val context: Context,
    private val isEditing: MutableState<Boolean>,
    private val showAddAlarmDialog: MutableState<CallAlarmEntity?>,
) {
    // Content of one alarm row in the lazy list
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val alarm = this.items[index]

        // Categorize alarm type
        val isFamily = alarm.targetType == "FAMILY_MEMBER" || alarm.alarmType == "FAMILY_REMOTE"
        // The flags can overlap, since each one is tested on its own.
        val isStaff = alarm.targetType == "STAFF_MEMBER" || alarm.alarmType == "STAFF_ASSIGNED"
        // The title match ignores case, so a title starting with "follow-up" counts too.
        val isFollowUp = alarm.title.startsWith("Follow-Up", ignoreCase = true) || alarm.alarmType == "FOLLOW_UP"
        val isMeme = alarm.alarmType == "MEME_VIDEO" || alarm.alarmType == "MEME"
        val isVideoAction = alarm.alarmType == "VIDEO_ACTION"
        // The first true flag in this order wins: family, staff, follow-up, meme, video action.
        // For example, targetType STAFF_MEMBER with title "Follow-Up call" gives green. With no
        // flag set, the color is blue.
        val alarmColor = if (isFamily) PinkLight else if (isStaff) GreenLight else if (isFollowUp) AmberLight else if (isMeme) Color(0xFFFF6D00) else if (isVideoAction) VideoActionPurple else BlueLight

        // The cut shape uses the same 12.dp radius as the tronRadiantPlate modifier below.
        val cardShape: Shape = if (tronMode) {
            TronCutShape(cornerRadius = 12.dp)
        } else {
            AppShape.card
        }

        // In tron mode the container is transparent, so the plate drawn by the tronRadiantPlate
        // modifier shows through.
        val cardColors = CardDefaults.cardColors(
            containerColor = if (tronMode) Color.Transparent else MaterialTheme.colorScheme.surface,
        )

        // Tron mode has no border. Otherwise enabled alarms get a thin accent border at 40% alpha,
        // and disabled ones get an outline-variant border at 30%.
        val cardBorder = when {
            tronMode -> null
            alarm.isEnabled -> BorderStroke(0.6.dp, alarmColor.copy(alpha = 0.4f))
            else -> BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
        }

        
        // The plate modifier is chained only in tron mode; plain Modifier leaves fillMaxWidth as
        // the whole chain.
        Card(
            modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (tronMode) Modifier.tronRadiantPlate(
                            cornerRadius = 12.dp,
                            fillColor = TronSurface.copy(alpha = 0.88f),
                        )
                        else
                            Modifier,
                    ),
            shape = cardShape,
            colors = cardColors,
            border = cardBorder,
            content = {
                AlarmCardContent(tronMode, alarmColor, alarm, scope, db, context, isFamily, isStaff, isFollowUp, isMeme, isVideoAction, isEditing, showAddAlarmDialog)
            },
        )
    }
}

/*
 * Chooses the ringtone one caller rings with: the phone's usual ringtone, the app's own
 * "Cyberage Holographic" tone, or any sound picked with the system's ringtone picker. The choice is
 * stored at once (updateCustomRingtone) and the dialog shows what the number rings with now.
 */
package com.example.ui.components

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.data.model.CallerEntity
import com.example.ui.theme.AppShape
import com.example.util.CustomRingtoneStore
import kotlinx.coroutines.launch

/** Ringtone choice for [caller]; [onDismiss] closes. */
@Composable
fun CustomRingtonePickerDialog(
    caller: CallerEntity,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pieces = ComposableSingletonsCustomRingtonePickerDialogKt
    val current = remember { mutableStateOf<Uri?>(null) }
    LaunchedEffect(caller.phone) { current.value = loadSavedRingtoneUri(context, caller) }
    val choose: (Uri?) -> Unit = { uri ->
        current.value = uri
        scope.launch { updateCustomRingtone(uri, caller, context) }
    }
    val systemPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            @Suppress("DEPRECATION")
            val picked = result.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            // "Silent" in the system picker comes back as no URI; it resets to the usual ringtone.
            choose(picked)
        }
    }
    val choices = listOf(
        RingtoneChoice("Phone's usual ringtone", "Ring like every other caller", Icons.Default.PhoneAndroid) to { choose(null) },
        RingtoneChoice(CustomRingtoneStore.BUILT_IN_LABEL, "The app's own tone", Icons.Default.MusicNote) to {
            choose(CustomRingtoneStore.builtInUri(context))
        },
        RingtoneChoice("Pick a sound", "Any ringtone on this phone", Icons.Default.LibraryMusic) to {
            systemPicker.launch(
                Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current.value)
            )
        },
    )

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Ringtone for ${caller.name.ifBlank { caller.phone }}", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        val title = current.value?.let { ringtoneTitle(it, context) } ?: "Phone's usual ringtone"
                        Text("Now: $title", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton(onClick = onDismiss, content = pieces.closeIcon)
                }
                choices.forEach { (choice, onPick) ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(onClick = onPick).padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TronIcon(choice.icon, null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(choice.title, fontWeight = FontWeight.SemiBold)
                            Text(choice.subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End), content = pieces.closeLabel)
            }
        }
    }
}

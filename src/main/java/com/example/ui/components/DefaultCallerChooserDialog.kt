/*
 * Lets the user pick the phone app that places calls. The apps come from DefaultCallerApps (this
 * app first). Choosing this app hands over to onRequestWhoCaller, which asks the system for the
 * dialer role; choosing another app can only be done in the phone's settings, so the dialog says
 * so and offers to open them.
 */
package com.example.ui.components

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.AppShape
import com.example.util.SafeLog

/**
 * Phone-app chooser. [isAlreadyDefault] marks this app as the current one; [onRequestWhoCaller]
 * asks for the dialer role; [onDismiss] closes.
 */
@Composable
fun DefaultCallerChooserDialog(
    isAlreadyDefault: Boolean,
    onRequestWhoCaller: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val pieces = ComposableSingletonsDefaultCallerChooserDialogKt
    val apps = remember { mutableStateOf<List<DefaultCallerApp>>(emptyList()) }
    val otherApp = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { apps.value = DefaultCallerApps.load(context) }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Choose your phone app", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    IconButton(onClick = onDismiss, content = pieces.closeIcon)
                }
                val chosen = otherApp.value
                if (chosen == null) {
                    // The rows and their count come from one reading of the list, so they always agree.
                    val shown = apps.value
                    val row = DefaultCallerChooserItemContent(shown, isAlreadyDefault, onRequestWhoCaller) { label -> otherApp.value = label }
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                        items(shown.size, key = { shown[it].packageName }) { index -> row.invoke(this, index) }
                    }
                } else {
                    Text("To make $chosen your phone app, pick it under Default apps in your phone's settings.")
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { otherApp.value = null }, content = pieces.notNowLabel)
                        TextButton(onClick = {
                            try {
                                context.startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            } catch (e: Exception) {
                                SafeLog.w("DefaultCallerChooserDialog", "The default apps settings could not be opened", e)
                            }
                            onDismiss()
                        }, content = pieces.openSettingsLabel)
                    }
                }
            }
        }
    }
}

/** One phone app; this app's row says whether it already is the default. */
@Composable
internal fun DefaultCallerAppRow(
    app: DefaultCallerApp,
    isAlreadyDefault: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = onClick).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(app.label, Modifier.weight(1f), fontWeight = if (app.isWhoCaller) FontWeight.Bold else FontWeight.Normal)
        if (app.isWhoCaller) {
            Text(
                if (isAlreadyDefault) "In use" else "Recommended",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

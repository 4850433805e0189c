/*
 * The wall shown while an update is forced: it names the installed and the required version, shows
 * the release notes on request, and opens the store. It cannot be left with Back.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.util.AppUpdateInfo
import com.example.util.AppUpdateManager

@Composable
fun ForceUpdateLockScreen(
    updateInfo: AppUpdateInfo,
    currentVersionName: String = updateInfo.currentVersionName,
    licenseRevoked: Boolean = false,
    modifier: Modifier = Modifier,
) {
    BackHandler(enabled = true) {}
    val context = LocalContext.current
    var showNotes by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Update required", style = MaterialTheme.typography.headlineSmall)
        Text("You have $currentVersionName. Version ${updateInfo.latestVersionName} is needed.", textAlign = TextAlign.Center)
        if (licenseRevoked) Text("This version's licence has been withdrawn.", color = MaterialTheme.colorScheme.error)
        ComposableSingletonsForceUpdateLockScreen.updateRequiredText()
        Button(onClick = { AppUpdateManager.openInGooglePlay(context) }, Modifier.fillMaxWidth(), content = ComposableSingletonsForceUpdateLockScreen.openGooglePlayLabel)
        OutlinedButton(onClick = { showNotes = !showNotes }, Modifier.fillMaxWidth(), content = ComposableSingletonsForceUpdateLockScreen.whatsNewLabel)
        if (showNotes) Text(updateInfo.releaseNotes)
    }
}

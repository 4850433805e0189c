/*
 * The Business (WhoCaller Work) tab: the sections of BusinessSubTab as chips, opening on the one an
 * intent asked for (the staff section for navigate_to=STAFF_MANAGEMENT). The call-log and work
 * analytics sections show the work call analytics of the call history, "next to talk" the business
 * contacts to call next (WorkNextToTalk), analytics the Doom AI call analytics and "my drive" the
 * WhoCaller drive.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.CallLogEntity

@Composable
fun BusinessScreen(
    initialSection: BusinessSubTab?,
    callLogs: List<CallLogEntity>,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onCall: (String) -> Unit = {},
) {
    BackHandler(onBack = onBack)
    val context = androidx.compose.ui.platform.LocalContext.current
    val businessContacts by androidx.compose.runtime.remember {
        com.example.WhoCallerApplication.database(context).businessCrmDao().getAllBusinessContactsRaw()
    }.collectAsState(initial = emptyList())
    var section by rememberSaveable(initialSection) { mutableStateOf(initialSection ?: BusinessSubTab.CALL_LOG) }
    Column(modifier.fillMaxSize()) {
        Text("WhoCaller Work", Modifier.padding(16.dp), style = MaterialTheme.typography.headlineSmall)
        LazyRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(BusinessSubTab.entries) { tab ->
                FilterChip(selected = tab == section, onClick = { section = tab },
                    label = { Text(tab.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }) })
            }
        }
        when (section) {
            BusinessSubTab.CALL_LOG, BusinessSubTab.WORK_CALL_ANALYTICS -> WorkCallAnalytics(callLogs, Modifier.weight(1f))
            BusinessSubTab.NEXT_TO_TALK -> WorkNextToTalk(businessContacts, callLogs, onCall = { phone, _ -> onCall(phone) }, Modifier.weight(1f))
            BusinessSubTab.ANALYTICS -> DoomAiCallAnalyticsScreen(Modifier.weight(1f))
            BusinessSubTab.MY_DRIVE -> WhoCallerDriveScreen(onBack = { section = BusinessSubTab.CALL_LOG })
            else -> Text(section.name.lowercase().replace('_', ' '), Modifier.padding(16.dp))
        }
    }
}

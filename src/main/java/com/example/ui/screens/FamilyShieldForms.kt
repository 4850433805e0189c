/*
 * The forms and rows of the Family Shield tab: starting or joining a circle (joining and adding a
 * child both ask FamilyShieldConsentDialog first), the parent PIN, a member's card (locate, nearby
 * signal, alarm, rename, remove), adding a child and a place, and the alarms a parent sent with
 * their state as the members' phones answered.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.example.data.model.ChildLocation
import com.example.data.model.FamilyMemberEntity
import com.example.data.model.ParentalMember
import com.example.data.model.ParentalSession
import com.example.ui.FamilyAlarmFeed
import com.example.ui.components.FamilyShieldConsentDialog
import com.example.ui.components.MemberAlarmScheduleDialog
import com.example.util.LocationTrackerHelper
import com.example.util.SessionAuthManager
import kotlinx.coroutines.delay

internal fun FamilyMemberEntity.asParentalMember(location: ChildLocation? = null) =
    ParentalMember(memberName, memberPhone, role, deviceName.ifBlank { "Android Device" }, lastSyncTime, location)

@Composable
private fun Field(label: String, value: String, digits: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.padding(horizontal = 16.dp),
        keyboardOptions = if (digits) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default)

@Composable
private fun Heading(text: String) = Text(text, Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)

/** A phone in no circle: start one as its parent, or join one with its code. */
@Composable
internal fun FamilyCircleStartForms(actions: FamilyShieldActions) {
    val user = SessionAuthManager.currentUser.value
    var name by remember { mutableStateOf(user?.displayName.orEmpty()) }
    var phone by remember { mutableStateOf(user?.phoneNumber.orEmpty()) }
    var circle by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var asking by remember { mutableStateOf(false) }
    Column {
        Field("Your name", name) { name = it }
        Field("Your phone number", phone) { phone = it }
        Heading("Start a family circle")
        Field("Circle name", circle) { circle = it }
        Field("Parent PIN", pin, digits = true) { pin = it }
        TextButton(onClick = { actions.createCircle(circle, name, phone, pin) }) { Text("Create circle") }
        Heading("Join a family circle")
        Field("Circle code", code) { code = it }
        TextButton(onClick = { asking = true }) { Text("Join circle") }
    }
    if (asking) FamilyShieldConsentDialog(
        memberName = name.ifBlank { "Family Member" },
        onAccept = { asking = false; actions.joinCircle(code, name, phone) },
        onDecline = { asking = false },
    )
}

@Composable
internal fun ParentPinForm(actions: FamilyShieldActions) {
    var pin by remember { mutableStateOf("") }
    Row {
        Field("New parent PIN", pin, digits = true) { pin = it }
        TextButton(onClick = { actions.changePin(pin); pin = "" }) { Text("Change PIN") }
    }
}

@Composable
internal fun AddChildForm(session: ParentalSession, actions: FamilyShieldActions) {
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var asking by remember { mutableStateOf(false) }
    Column {
        Heading("Add a child")
        Field("Child's name", name) { name = it }
        Field("Child's phone number", phone) { phone = it }
        TextButton(onClick = { asking = true }) { Text("Add child") }
    }
    if (asking) FamilyShieldConsentDialog(
        memberName = name.ifBlank { "Family Member" },
        onAccept = { asking = false; actions.addChild(session.groupCode, name, phone); name = ""; phone = "" },
        onDecline = { asking = false },
    )
}

@Composable
internal fun AddPlaceForm(session: ParentalSession, actions: FamilyShieldActions, onSaved: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var latitude by remember { mutableStateOf("") }
    var longitude by remember { mutableStateOf("") }
    var radius by remember { mutableStateOf("150") }
    Column {
        Field("Place name", name) { name = it }
        Field("Latitude", latitude) { latitude = it }
        Field("Longitude", longitude) { longitude = it }
        Field("Radius in metres", radius, digits = true) { radius = it }
        TextButton(onClick = { actions.savePlace(session.groupCode, name, latitude, longitude, radius, onSaved) }) { Text("Save place") }
    }
}

/** One member of the parent's circle with what the parent can do for them. */
@Composable
internal fun FamilyMemberCard(session: ParentalSession, member: FamilyMemberEntity, circle: List<FamilyMemberEntity>, actions: FamilyShieldActions) {
    var nearby by remember { mutableStateOf(false) }
    var alarm by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
        Text(member.memberName, style = MaterialTheme.typography.titleSmall)
        Text("${member.memberPhone} · ${member.role}", style = MaterialTheme.typography.bodySmall)
        actions.locations[member.memberPhone]?.let { spot ->
            Text("Last seen at ${spot.addressText.ifBlank { "%.5f, %.5f".format(spot.latitude, spot.longitude) }} · battery ${spot.batteryLevel}%")
        }
        if (nearby) NearbySignal(session.groupCode, member)
        Row {
            TextButton(onClick = { actions.locate(member) }) { Text("Locate") }
            TextButton(onClick = { nearby = !nearby }) { Text("Nearby") }
            TextButton(onClick = { alarm = true }) { Text("Alarm") }
            TextButton(onClick = { editing = true }) { Text("Edit") }
            TextButton(onClick = { actions.removeMember(member) }) { Text("Remove") }
        }
    }
    if (alarm) MemberAlarmScheduleDialog(
        targetMemberName = member.memberName,
        targetMemberPhone = member.memberPhone,
        onDismiss = { alarm = false },
        members = circle.map { it.asParentalMember() },
    )
    if (editing) {
        var name by remember { mutableStateOf(member.memberName) }
        var role by remember { mutableStateOf(member.role) }
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text("Edit ${member.memberName}") },
            text = { Column { Field("Name", name) { name = it }; Field("Role", role) { role = it } } },
            confirmButton = { TextButton(onClick = { editing = false; actions.updateMember(member, name, role) }) { Text("Save") } },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("Cancel") } },
        )
    }
}

/** Listens for the member's family beacon while shown and tells how near their phone is. */
@Composable
private fun NearbySignal(groupCode: String, member: FamilyMemberEntity) {
    val context = LocalContext.current
    val scanner = remember(member.memberPhone) {
        LocationTrackerHelper.WarmSignalScanner(context.applicationContext, LocationTrackerHelper.familyBeaconId(groupCode), member.memberPhone)
    }
    var availability by remember { mutableStateOf(scanner.availability()) }
    var signal by remember { mutableStateOf<Int?>(null) }
    DisposableEffect(scanner) {
        availability = scanner.start()
        onDispose { scanner.stop() }
    }
    LaunchedEffect(scanner) {
        while (true) {
            delay(1_000)
            availability = scanner.availability()
            signal = scanner.memberRssi()
        }
    }
    Text(when (availability) {
        LocationTrackerHelper.WarmSignalAvailability.READY ->
            signal?.let { "${member.memberName}'s phone is nearby (signal $it dBm)" } ?: "Listening for ${member.memberName}'s phone nearby…"
        LocationTrackerHelper.WarmSignalAvailability.BLUETOOTH_NOT_ALLOWED -> "WhoCaller may not look for nearby devices."
        LocationTrackerHelper.WarmSignalAvailability.BLUETOOTH_NOT_AVAILABLE -> "Bluetooth is off or missing on this phone."
    })
}

/** The alarms this parent sent, as the members' phones last answered them, with test and take-back. */
@Composable
internal fun SentFamilyAlarms(session: ParentalSession, refreshes: Int) {
    val scope = rememberCoroutineScope()
    val sent by FamilyAlarmFeed.sent.collectAsState()
    var notice by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(session.groupCode, refreshes) { FamilyAlarmFeed.refreshSentAlarms(session.groupCode, session.memberPhone) }
    Column {
        Heading("Family alarms sent")
        if (sent.couldNotReachCircle) Text("We couldn't reach your family circle just now.", Modifier.padding(horizontal = 16.dp))
        notice?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
        sent.alarms.forEach { record ->
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                Text("${record.title} for ${record.memberName.ifBlank { record.memberPhone }} at ${"%02d:%02d".format(record.hour, record.minute)}")
                Text("State: ${record.state.name.lowercase().replaceFirstChar { it.uppercase() }}", style = MaterialTheme.typography.bodySmall)
                Row {
                    TextButton(onClick = familyTestAlarmAction(scope, session.groupCode, record, session.parentName) { notice = it.message }) { Text("Test") }
                    TextButton(onClick = familyCancelAlarmAction(scope, session.groupCode, record) { notice = it.message }) { Text("Take back") }
                }
            }
        }
    }
}

/*
 * Shows a modal bottom sheet that lists saved places as tickable rows, lets the person save a new
 * place from a typed name and two coordinates, and hands the ticked places to one of two WhatsApp
 * apps for an editable phone number. All state lives in remembered mutable values inside the
 * composable: the place list, the set of ticked ids, the form fields, the two install flags and a
 * single error line. A LaunchedEffect fills the install flags and then the place list after the
 * sheet first composes, so the first frames show an empty list and both send buttons disabled.
 * Saving goes through LocationManagerStore on a coroutine and then reloads the list; sending goes
 * through WhatsAppLocationShare, and a successful send reports the count before closing the sheet.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronGold
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.LocationManagerStore
import com.example.util.LocationShareHelper
import com.example.util.SavedLocation
import com.example.util.ShareLocationOption
import com.example.util.WhatsAppLocationShare
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A bottom sheet where somebody picks saved places, adds new ones, and hands
 * the picked ones over to WhatsApp or WhatsApp Business for a phone number.
 *
 * @param phone      the number prefilled in the "Send to" field; it can still be
 *                   changed before sending.
 * @param onDismiss  closes the sheet.
 * @param onSent     tells the caller how many places were handed over.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun WhatsAppLocationShareSheet(
    phone: String,
    onDismiss: () -> Unit,
    onSent: (count: Int) -> Unit = {},
) {
    // The context is captured here and used by the install checks, the store calls, the map launch
    // and the share calls further down.
    val context = LocalContext.current
    // The coroutine scope is tied to this composition, so a save started from the Keep this place
    // button is cancelled if the sheet leaves the screen.
    val scope = rememberCoroutineScope()
    // In the tron style the sheet container is transparent and the drag handle is tinted with
    // TronGold; otherwise both come from the Material color scheme.
    val tron = WhoCallerThemeStyle.isTron()

    // Skipping the partially expanded state makes the sheet open straight to its full height
    // instead of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    /** The saved places. Starts empty, and the real list is loaded in the
     *  [LaunchedEffect] below. */
    val locations = remember { mutableStateOf<List<SavedLocation>>(emptyList()) }

    /** Which of those locations are ticked to send. It starts empty, and the
     *  person ticks every place by hand. */
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }

    /** The number the places are handed over to. Prefilled from [phone], and
     *  always editable. */
    val phoneNumber = remember(phone) { mutableStateOf(phone) }

    // The fields for adding a new place. A place saved with an empty name gets
    // the plain label "Pinned place" instead.
    val addName = remember { mutableStateOf("") }
    // Latitude and longitude stay as raw text while typing; they are only trimmed and parsed into
    // Double when one of the two buttons below is tapped.
    val addLatitude = remember { mutableStateOf("") }
    val addLongitude = remember { mutableStateOf("") }

    // Whether WhatsApp is installed on this phone; its button is greyed out when not.
    val whatsAppPresent = remember { mutableStateOf(false) }

    // Whether WhatsApp Business is installed on this phone.
    val whatsAppBusinessPresent = remember { mutableStateOf(false) }
    // Trouble the person has to act on; nothing is shown while it is null.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Filled in the background once the sheet opens.
    LaunchedEffect(context) {
        // The checks run one after the other on the IO dispatcher, and the place list is read only
        // after both have finished, so all three values arrive in that order.
        whatsAppPresent.value = withContext(Dispatchers.IO) { WhatsAppLocationShare.isWhatsAppInstalled(context) }
        whatsAppBusinessPresent.value =
            withContext(Dispatchers.IO) { WhatsAppLocationShare.isWhatsAppBusinessInstalled(context) }
        // Until this assignment runs, the list is empty and the sheet shows the "no places yet"
        // text, even when places are stored.
        locations.value = LocationManagerStore.locations(context)
    }

    // The apps missing on this phone, named in the line under the send buttons.
    val missingApps = mutableListOf<String>()
    // This list is rebuilt on every recomposition from the two flags. Both flags start false, so
    // before the checks finish both apps are named and both send buttons are disabled. Example:
    // only WhatsApp Business installed gives ["WhatsApp"], which picks the singular sentence at
    // the bottom.
    if (!whatsAppPresent.value) missingApps.add("WhatsApp")
    if (!whatsAppBusinessPresent.value) missingApps.add("WhatsApp Business")

    // Dismissing the sheet by a drag or an outside tap calls onDismiss directly; it does not call
    // onSent.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = AppShape.sheet,
        containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface,
        dragHandle = {
            Box(
                Modifier
                    .padding(vertical = 10.dp)
                    .size(width = 40.dp, height = 4.dp)
                    .clip(AppShape.pill)
                    .background(
                        if (tron) TronGold.copy(alpha = 0.75f)
                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.30f)
                    ),
            )
        },
    ) {
            // imePadding comes before verticalScroll so the keyboard shrinks the scrollable area
            // instead of covering the text fields, and the horizontal and bottom padding come
            // after the scroll, so they pad the content inside it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Send places on WhatsApp",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Pick the places you want to send. Every one of them goes with a map that opens right on it.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // Saved places, each one ticked by hand.
                Spacer(Modifier.height(AppTokens.Spacing.md))
                Text(
                    text = "Your places",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(AppTokens.Spacing.xs))
                // When the list is empty, the picked-count line is not shown either, because it
                // lives only in the else branch.
                if (locations.value.isEmpty()) {
                    Text(
                        text = "There are no places yet. Add one below and it will be here every time you want to send.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // Rows keep the order in which LocationManagerStore returned the places, and
                    // that order is also the order in which places are sent.
                    for (place in locations.value) {
                        // A place counts as ticked by its id alone, so a place reloaded from the
                        // store stays ticked as long as its id is unchanged.
                        val isSelected = place.id in selectedIds.value
                        // The whole row is the toggle target and carries the Checkbox role for
                        // accessibility. Example: tapping an unticked row with id "a" makes the
                        // set {"a"} plus the earlier ticks, and tapping it again removes "a".
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                // A touch target is at least 48 dp.
                                .heightIn(min = 48.dp)
                                .toggleable(
                                    value = isSelected,
                                    onValueChange = { ticked ->
                                        selectedIds.value =
                                            if (ticked) selectedIds.value + place.id
                                            else selectedIds.value - place.id
                                    },
                                    role = Role.Checkbox,
                                )
                                .padding(vertical = 4.dp),
                        ) {
                            // A null onCheckedChange makes the checkbox display only, so a tap on
                            // it reaches the row's toggleable and is not handled twice.
                            Checkbox(checked = isSelected, onCheckedChange = null)
                            Spacer(Modifier.width(8.dp))
                            // A weight of 1f lets the text column take the width left over after
                            // the checkbox and spacer, which is what lets the coordinates line
                            // ellipsize.
                            Column(modifier = Modifier.weight(1f)) {
                                // A place whose stored label is empty is shown as "Pinned place"
                                // here, although the empty label itself stays in the store.
                                Text(
                                    text = place.label.ifEmpty { "Pinned place" },
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                // The coordinates text comes from LocationShareHelper.describe and
                                // is cut to one line with an ellipsis.
                                Text(
                                    text = LocationShareHelper.describe(place.latitude, place.longitude),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(AppTokens.Spacing.xs))
                    // The count is the size of the id set. Example: three ticked ids give "3
                    // places are picked."; one gives the singular wording and zero gives the "no
                    // place" wording.
                    Text(
                        text = when (selectedIds.value.size) {
                            0 -> "No place is picked yet."
                            1 -> "1 place is picked."
                            else -> "${selectedIds.value.size} places are picked."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Adding a place by its name and its two numbers.
                Spacer(Modifier.height(AppTokens.Spacing.md))
                Text(
                    text = "Add a place",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(AppTokens.Spacing.xs))
                // The name is trimmed only when it is used, so leading or trailing spaces stay in
                // the field while typing.
                OutlinedTextField(
                    value = addName.value,
                    onValueChange = { addName.value = it },
                    label = { Text("Name") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                Spacer(Modifier.height(AppTokens.Spacing.sm))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedTextField(
                        value = addLatitude.value,
                        onValueChange = { addLatitude.value = it },
                        label = { Text("Latitude") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = addLongitude.value,
                        onValueChange = { addLongitude.value = it },
                        label = { Text("Longitude") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                    )
                }
                // Open map shows the typed place on this phone; Keep this place saves it,
                // and once saved it appears above, ticked.
                Spacer(Modifier.height(AppTokens.Spacing.sm))
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                ) {
                    // This button does no range check of its own; it passes the parsed values,
                    // null when a field does not parse, straight to openTheMapOnThisPhone and
                    // shows a message only when that call returns false. A success here leaves any
                    // earlier error line in place.
                    OutlinedButton(
                        onClick = {
                            if (!WhatsAppLocationShare.openTheMapOnThisPhone(
                                    context,
                                    addLatitude.value.trim().toDoubleOrNull(),
                                    addLongitude.value.trim().toDoubleOrNull(),
                                    addName.value.trim(),
                                )
                            ) {
                                errorMessage.value = "This phone has no map to open. Type the two numbers of the place instead."
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        shape = AppShape.pill,
                    ) {
                        Text("Open map")
                    }
                    // The checks run in order: an unparsable field gives the first message, and a
                    // parsed value outside the ranges gives the second. The bounds are inclusive,
                    // so 90.0 and -180.0 pass. Example: latitude "91" parses but fails the range
                    // check, while "abc" fails the parse.
                    Button(
                        onClick = {
                            val latitude = addLatitude.value.trim().toDoubleOrNull()
                            val longitude = addLongitude.value.trim().toDoubleOrNull()
                            if (latitude == null || longitude == null) {
                                errorMessage.value = "Type the two numbers of the place, the way the map shows them."
                                return@Button
                            }
                            if (latitude < -90.0 || latitude > 90.0 || longitude < -180.0 || longitude > 180.0) {
                                errorMessage.value = "Those numbers are not a place on the map. Check them and try again."
                                return@Button
                            }
                            val saved = SavedLocation(
                                id = UUID.randomUUID().toString(),
                                label = addName.value.trim().ifEmpty { "Pinned place" },
                                latitude = latitude,
                                longitude = longitude,
                            )
                            scope.launch {
                                // Saves the place, reloads the list and ticks the new place;
                                // any failure is shown as a message instead.
                                try {
                                    // If save throws, none of the following steps run: the list is
                                    // not reloaded, nothing is ticked and the typed fields stay
                                    // filled so the person can try again.
                                    LocationManagerStore.save(context, saved)
                                    // The list is read back from the store after saving instead of
                                    // appending saved locally, so the rows shown match what the
                                    // store holds.
                                    locations.value = LocationManagerStore.locations(context)
                                    // The new id is added to the existing set, so places ticked
                                    // earlier stay ticked.
                                    selectedIds.value = selectedIds.value + saved.id
                                    addName.value = ""
                                    addLatitude.value = ""
                                    addLongitude.value = ""
                                    // This is the only place where the error line is cleared; the
                                    // other paths only replace the message with a new one.
                                    errorMessage.value = null
                                } catch (failure: Exception) {
                                    errorMessage.value =
                                        "This place could not be kept on the phone just now. Try again in a moment."
                                }
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        shape = AppShape.pill,
                    ) {
                        Text("Keep this place")
                    }
                }
                Spacer(Modifier.height(AppTokens.Spacing.xs))
                Text(
                    text = "The map opens on this phone. The numbers it shows can be copied into the boxes above.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                // The number the places are sent to.
                Spacer(Modifier.height(AppTokens.Spacing.md))
                Text(
                    text = "Send to",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(AppTokens.Spacing.xs))
                // Because phoneNumber is remembered with phone as its key, a new phone from the
                // caller resets this field and drops any edit made here.
                OutlinedTextField(
                    value = phoneNumber.value,
                    onValueChange = { phoneNumber.value = it },
                    label = { Text("Phone") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                Spacer(Modifier.height(AppTokens.Spacing.xs))
                Text(
                    text = "Change the number here when the same places go to somebody else.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                // The error text appears here, above the send buttons, whichever action set it,
                // and stays until a new message replaces it or a successful save clears it.
                errorMessage.value?.let {
                    Spacer(Modifier.height(AppTokens.Spacing.sm))
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // One button per WhatsApp app, greyed out when that app is not installed.
                Spacer(Modifier.height(AppTokens.Spacing.md))
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                ) {
                    // The places to send are taken from the list, not from the id set, so they
                    // follow list order and an id without a matching place is left out. Each place
                    // goes over with its stored label and its two coordinates.
                    Button(
                        onClick = {
                            // Sends every ticked place at once.
                            val selected = locations.value
                                .filter { it.id in selectedIds.value }
                                .map { ShareLocationOption(it.label, it.latitude, it.longitude) }
                            if (selected.isEmpty()) {
                                errorMessage.value = "Choose at least one place to send."
                                return@Button
                            }
                            if (!WhatsAppLocationShare.shareLocationsTo(
                                    context, phoneNumber.value, selected, "com.whatsapp",
                                )
                            ) {
                                errorMessage.value =
                                    "We could not open WhatsApp just now. Try again in a moment."
                                return@Button
                            }
                            // The places are open in the app, ready for the person to send.
                            val sentAmount = selected.size
                            TronConsoleNotifier.success(
                                context,
                                if (sentAmount == 1) "1 place is open on WhatsApp, ready for you to send."
                                else "$sentAmount places are open on WhatsApp, ready for you to send.",
                                "Places ready",
                                "whatsapp_location_share",
                            )
                            onSent(sentAmount)
                            onDismiss()
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = whatsAppPresent.value,
                        shape = AppShape.pill,
                    ) {
                        Text("Send on WhatsApp")
                    }
                    // This button repeats the WhatsApp path above step for step; only the package
                    // name and the wording of the messages differ.
                    Button(
                        onClick = {
                            // Sends every ticked place at once.
                            val selected = locations.value
                                .filter { it.id in selectedIds.value }
                                .map { ShareLocationOption(it.label, it.latitude, it.longitude) }
                            if (selected.isEmpty()) {
                                errorMessage.value = "Choose at least one place to send."
                                return@Button
                            }
                            if (!WhatsAppLocationShare.shareLocationsTo(
                                    context, phoneNumber.value, selected, "com.whatsapp.w4b",
                                )
                            ) {
                                errorMessage.value =
                                    "We could not open WhatsApp Business just now. Try again in a moment."
                                return@Button
                            }
                            // The places are open in the app, ready for the person to send.
                            val sentAmount = selected.size
                            TronConsoleNotifier.success(
                                context,
                                if (sentAmount == 1) "1 place is open on WhatsApp Business, ready for you to send."
                                else "$sentAmount places are open on WhatsApp Business, ready for you to send.",
                                "Places ready",
                                "whatsapp_location_share",
                            )
                            onSent(sentAmount)
                            onDismiss()
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = whatsAppBusinessPresent.value,
                        shape = AppShape.pill,
                    ) {
                        Text("Send on WhatsApp Business")
                    }
                }
                // With both apps missing, the two names are joined with " and ", giving "WhatsApp
                // and WhatsApp Business are not on this phone yet, so those buttons cannot be
                // used."; with both present, the line is not shown.
                if (missingApps.isNotEmpty()) {
                    Spacer(Modifier.height(AppTokens.Spacing.xs))
                    val missingLine = if (missingApps.size == 1)
                        "${missingApps.first()} is not on this phone yet, so that button cannot be used."
                    else
                        missingApps.joinToString(" and ") + " are not on this phone yet, so those buttons cannot be used."
                    Text(
                        text = missingLine,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
}

/*
 * Shows the family's shared contact list and lets the user call or message each contact, add a new
 * one, or put one away. FamilySharedDirectoryScreen keeps all screen state in remembered values
 * and reads the list through the injected client. Every add or archive call that reports a change
 * is followed by a fresh listContacts call, so the list on screen always comes from the client
 * rather than from local edits. The body picks one of four views in a fixed order: loading,
 * failure, empty, or the list. The private composables below only draw what they are given and
 * report taps back through callbacks, and familyAddedLine builds the attribution line under each
 * card.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.api.FamilyDirectoryApi
import com.example.data.api.FamilyDirectoryClient
import com.example.data.api.FamilyDirectoryContact
import com.example.data.api.FamilyDirectoryResult
import com.example.ui.components.GlassmorphicCard
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.TronConsoleAlertDialog
import com.example.ui.components.TronFeaturePill
import com.example.ui.components.TronHudBackground
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.CallerAvatarHelper
import com.example.util.PhoneNumberNormalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The Family Phone Book: contacts shared with the whole family, each with call,
 * WhatsApp and WhatsApp Business actions. Adding a contact and putting one away
 * both go through a [TronConsoleAlertDialog]; a put-away contact stays in the
 * family's history.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamilySharedDirectoryScreen(
    onBack: () -> Unit,
    client: FamilyDirectoryClient = FamilyDirectoryApi,
    modifier: Modifier = Modifier,
) {
    // The system back gesture runs the same onBack as the toolbar arrow, so both leave the screen
    // the same way.
    BackHandler(onBack = onBack)

    // Captured during composition because the action callbacks and notices run later, outside
    // composition, and are handed this Context.
    val context = LocalContext.current
    // Read once per composition; every tron check below switches between the HUD colours and the
    // Material colour scheme.
    val tron = WhoCallerThemeStyle.isTron()
    // Tied to this screen's composition, so reloads and add or archive requests launched from
    // clicks are cancelled if the screen leaves.
    val scope = rememberCoroutineScope()

    // Last list received from the client; only a Loaded result replaces it, so a failed reload
    // leaves the previous contacts in memory.
    val contacts = remember { mutableStateOf<List<FamilyDirectoryContact>>(emptyList()) }
    // Starts true so the first frame shows the loading text rather than the empty-book message
    // before the first fetch returns.
    val isLoading = remember { mutableStateOf(true) }
    // Non-null switches the body to the failure view; only a Loaded result or the retry action
    // clears it.
    val failureMessage = remember { mutableStateOf<String?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    // True from the moment Add is pressed until the add request and any follow-up reload finish,
    // whatever the result; it locks the dialog's buttons and dismissal meanwhile.
    val isSaving = remember { mutableStateOf(false) }
    // Error text from a failed add, shown inside the dialog; cleared when the dialog opens, when
    // it is dismissed and after a successful add.
    val dialogError = remember { mutableStateOf<String?>(null) }
    // Non-null means the put-away confirmation is open for that contact; setting it back to null
    // closes it.
    val archivingContact = remember { mutableStateOf<FamilyDirectoryContact?>(null) }

    // Fetches the list and maps the result onto screen state (refreshContacts); isLoading always
    // ends false, so neither the first load nor a retry can stay stuck on the loading text.
    suspend fun loadBook() = refreshContacts(client, contacts, failureMessage, isLoading)

    // Keyed on Unit, so the first load runs once when the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        loadBook()
    }

    // The Box lets the HUD background sit behind the Scaffold, whose container is transparent in
    // tron style so the background shows through.
    Box(modifier = modifier.fillMaxSize()) {
        if (tron) {
            TronHudBackground(modifier = Modifier.fillMaxSize())
        }
        Scaffold(
            containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface,
            topBar = {
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TronIcon(
                                Icons.Default.Groups,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary,
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(
                                "Family Phone Book",
                                color = if (tron) TronText else MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    },
                    navigationIcon = {
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier.size(AppTokens.Spacing.touchTargetMin),
                        ) {
                            TronIcon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back",
                                modifier = Modifier.size(20.dp),
                                tint = if (tron) TronGold else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface,
                    ),
                )
            },
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(horizontal = AppTokens.Spacing.screenH),
            ) {
                Text(
                    "Everyone in your family can see these contacts and reach them.",
                    color = if (tron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = AppTokens.Type.bodyMd),
                    modifier = Modifier.padding(top = AppTokens.Spacing.xs),
                )

                Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                ) {
                    // Opening the dialog clears any error left from an earlier failed add, so each
                    // new dialog starts without a stale message.
                    TronFeaturePill(
                        label = "Add a contact",
                        icon = Icons.Default.Add,
                        onClick = {
                            dialogError.value = null
                            showAddDialog.value = true
                        },
                        testTag = "family_directory_add_pill",
                    )
                }
                Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))

                // Branches are checked in order: loading wins over everything, and a failure hides
                // the list even when contacts from an earlier load are still held.
                when {
                    isLoading.value -> Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = AppTokens.Spacing.xl),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Opening your family phone book...",
                            color = if (tron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium.copy(fontSize = AppTokens.Type.bodyMd),
                        )
                    }

                    // orEmpty only satisfies the nullable type, since this branch runs only with a
                    // non-null message. Retry sets isLoading first so the loading text replaces
                    // the error while the request runs; loadBook sets it back to false when it
                    // finishes.
                    failureMessage.value != null -> FamilyDirectoryMessage(
                        title = "We could not open your family phone book",
                        body = failureMessage.value.orEmpty(),
                        tron = tron,
                        actionLabel = "Try again",
                        actionIcon = Icons.Default.Refresh,
                        onAction = {
                            isLoading.value = true
                            failureMessage.value = null
                            scope.launch { loadBook() }
                        },
                    )

                    // actionLabel is null, so no action pill is drawn and this onAction is never
                    // reachable; adding goes through the pill above.
                    contacts.value.isEmpty() -> FamilyDirectoryMessage(
                        title = "Your family phone book is empty",
                        body = "Add the first contact and everyone in your family will be able to reach them.",
                        tron = tron,
                        actionLabel = null,
                        actionIcon = Icons.Default.Add,
                        onAction = {},
                    )

                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = AppTokens.Spacing.xl),
                        verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                    ) {
                        // contactKey is the item key, so it must be unique within the list, as
                        // Compose rejects duplicate keys in a lazy list; stable keys also keep
                        // each card attached to its contact across reloads.
                        items(
                            contacts.value,
                            key = { contact -> contact.contactKey },
                        ) { contact ->
                            FamilyDirectoryContactCard(
                                contact = contact,
                                tron = tron,
                                onCall = {
                                    val opened = FamilyDirectoryLinker.openCall(context, contact.phone)
                                    if (!opened) {
                                        // Each action asks FamilyDirectoryLinker to open the
                                        // target app with the raw phone value and shows a console
                                        // notice only when that call returns false; nothing else
                                        // on screen changes.
                                        TronConsoleNotifier.notify(
                                            context,
                                            "Dialler could not start a call to this family contact right now.",
                                        )
                                    }
                                },
                                onWhatsApp = {
                                    val opened = FamilyDirectoryLinker.openWhatsApp(context, contact.phone)
                                    if (!opened) {
                                        TronConsoleNotifier.notify(
                                            context,
                                            "WhatsApp could not be opened for that family contact right now.",
                                        )
                                    }
                                },
                                onWhatsAppBusiness = {
                                    val opened = FamilyDirectoryLinker.openWhatsAppBusiness(context, contact.phone)
                                    if (!opened) {
                                        // Unlike the two generic messages above, this one tells
                                        // the user that the app is not installed.
                                        TronConsoleNotifier.notify(
                                            context,
                                            "WhatsApp Business is not installed on this device, so it could not be opened.",
                                        )
                                    }
                                },
                                onArchive = { archivingContact.value = contact },
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed only while this flag is true, so its remembered name and phone fields
    // start empty each time it opens.
    if (showAddDialog.value) {
        FamilyDirectoryAddDialog(
            isSaving = isSaving.value,
            error = dialogError.value,
            onDismiss = {
                if (!isSaving.value) {
                    // Dismissal is ignored while a save is in flight, so the dialog stays open to
                    // show the outcome of that request.
                    showAddDialog.value = false
                    dialogError.value = null
                }
            },
            onConfirm = { name, phone ->
                isSaving.value = true
                scope.launch {
                    // Changed closes the dialog, shows the client's message and reloads.
                    // Unavailable keeps the dialog open with the message as its error, so the
                    // typed values can be corrected and sent again. Loaded does nothing here.
                    when (val result = client.addContact(name, phone)) {
                        is FamilyDirectoryResult.Changed -> {
                            showAddDialog.value = false
                            dialogError.value = null
                            TronConsoleNotifier.notify(context, result.message)
                            // This reload does not set isLoading, so the current list stays
                            // visible until the new one arrives; if the reload fails, the failure
                            // view replaces the list.
                            loadBook()
                        }
                        is FamilyDirectoryResult.Unavailable -> {
                            dialogError.value = result.message
                        }
                        is FamilyDirectoryResult.Loaded -> Unit
                    }
                    // Runs after every branch, including the suspended reload in the Changed
                    // branch, so the buttons unlock only once all of that work has finished.
                    isSaving.value = false
                }
            },
        )
    }

    // let captures the contact, so the confirm action still knows which contact to archive after
    // the state is set back to null.
    archivingContact.value?.let { contact ->
        TronConsoleAlertDialog(
            onDismissRequest = { archivingContact.value = null },
            icon = {
                TronIcon(Icons.Outlined.Archive, contentDescription = null)
            },
            title = { Text("Put this contact away?") },
            consoleLabel = "Family phone book",
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.xs)) {
                    Text(
                        "${contact.displayName} will no longer show in your family phone book.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "It is put away, not thrown away. It stays in your family's history, " +
                            "so nothing about your family is lost.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        archivingContact.value = null
                        scope.launch {
                            // The dialog has already closed when this runs. Changed shows the
                            // client's message and reloads, Loaded also reloads, and Unavailable
                            // only shows a notice, leaving both the list and the failure state
                            // untouched.
                            when (val result = client.archiveContact(contact.contactKey)) {
                                is FamilyDirectoryResult.Changed -> {
                                    TronConsoleNotifier.notify(context, result.message)
                                    loadBook()
                                }
                                is FamilyDirectoryResult.Unavailable -> {
                                    TronConsoleNotifier.notify(context, result.message)
                                }
                                is FamilyDirectoryResult.Loaded -> {
                                    loadBook()
                                }
                            }
                        }
                    },
                    modifier = Modifier.testTag("family_directory_archive_confirm"),
                ) {
                    Text("Put away")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { archivingContact.value = null }) {
                    Text("Keep")
                }
            },
        )
    }
}

/**
 * Card for one contact: avatar, name, formatted number and the added line on top, then action
 * pills below. It holds no state of its own; every tap goes to a callback supplied by the screen.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FamilyDirectoryContactCard(
    contact: FamilyDirectoryContact,
    tron: Boolean,
    onCall: () -> Unit,
    onWhatsApp: () -> Unit,
    onWhatsAppBusiness: () -> Unit,
    onArchive: () -> Unit,
) {
    GlassmorphicCard(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShape.card,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The minimum height keeps the header row at least one touch target tall, even when
            // the text in it is short.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppTokens.Spacing.touchTargetMin),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FamilyDirectoryAvatar(contact.displayName, contact.phone, tron)
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the text column only the space left after the avatar and
                // spacer, so long names and numbers are ellipsised instead of pushing the row
                // wider.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        contact.displayName,
                        color = if (tron) TronText else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall.copy(fontSize = AppTokens.Type.titleSm),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only the display uses formatDisplay; the call and WhatsApp callbacks receive
                    // the unformatted contact.phone.
                    Text(
                        PhoneNumberNormalizer.formatDisplay(contact.phone),
                        color = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium.copy(fontSize = AppTokens.Type.bodyMd),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Allowed two lines because the added line can hold both a name and a date.
                    Text(
                        familyAddedLine(contact),
                        color = if (tron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = AppTokens.Type.labelLg),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            Spacer(modifier = Modifier.height(AppTokens.Spacing.xs))

            // FlowRow wraps the three or four pills onto further rows when they do not fit on one
            // line, with 8dp gaps both across and down.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TronFeaturePill(
                    label = "Call",
                    icon = Icons.Default.Call,
                    onClick = onCall,
                    testTag = "family_directory_call_pill",
                )
                TronFeaturePill(
                    label = "WhatsApp",
                    icon = Icons.AutoMirrored.Filled.Message,
                    onClick = onWhatsApp,
                    testTag = "family_directory_whatsapp_pill",
                )
                TronFeaturePill(
                    label = "WhatsApp Business",
                    icon = Icons.Default.BusinessCenter,
                    onClick = onWhatsAppBusiness,
                    testTag = "family_directory_whatsapp_business_pill",
                )
                // The put-away pill is drawn only when the contact allows it; the other three
                // actions are always offered.
                if (contact.canArchive) {
                    TronFeaturePill(
                        label = "Put away",
                        icon = Icons.Outlined.Archive,
                        onClick = onArchive,
                        testTag = "family_directory_archive_pill",
                    )
                }
            }
        }
    }
}

/**
 * Circular badge showing initials, with colours chosen from the contact and the active theme.
 */
@Composable
private fun FamilyDirectoryAvatar(displayName: String, phone: String, tron: Boolean) {
    // A blank display name falls back to the phone number, so the colours and initials always come
    // from a non-blank value whenever either field has text.
    val avatarKey = displayName.ifBlank { phone }
    // The same key goes in as the number argument, together with the current theme flags, so the
    // same contact keeps the same colours within a given theme.
    val avatarStyle = CallerAvatarHelper.getThemedAvatarStyle(
        nameOrPhone = avatarKey,
        isCyberpunk = WhoCallerThemeStyle.isCyberpunk(),
        isGold = WhoCallerThemeStyle.isGold(),
        isDark = WhoCallerThemeStyle.isDark(),
    )
    // The clip comes before the background so the fill is round, and the border uses the same
    // CircleShape so its outline matches the clipped edge.
    Box(
        modifier = Modifier
            .size(AppTokens.Avatar.md)
            .clip(CircleShape)
            .background(avatarStyle.backgroundColor)
            .border(1.dp, avatarStyle.borderColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Initials come from the same fallback key as the colours, so a contact without a name
        // gets a badge based on its number; one line keeps the text inside the circle.
        Text(
            text = CallerAvatarHelper.getInitials(avatarKey),
            color = avatarStyle.contentColor,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge.copy(fontSize = AppTokens.Type.labelMd),
        )
    }
}

/**
 * Centred icon, title and body used for both the failure and the empty state. The action pill is
 * drawn only when actionLabel is non-null; otherwise actionIcon and onAction have no effect.
 */
@Composable
private fun FamilyDirectoryMessage(
    title: String,
    body: String,
    tron: Boolean,
    actionLabel: String?,
    actionIcon: ImageVector,
    onAction: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppTokens.Spacing.xl),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TronIcon(
                Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = if (tron) TronGold else MaterialTheme.colorScheme.primary,
            )
            Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
            Text(
                title,
                color = if (tron) TronText else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall.copy(fontSize = AppTokens.Type.titleSm),
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(AppTokens.Spacing.xxs))
            Text(
                body,
                color = if (tron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = AppTokens.Type.bodyMd),
                textAlign = TextAlign.Center,
            )
            if (actionLabel != null) {
                Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
                TronFeaturePill(
                    label = actionLabel,
                    icon = actionIcon,
                    onClick = onAction,
                    testTag = "family_directory_message_action",
                )
            }
        }
    }
}

/**
 * Form for a new contact's name and number. It keeps the typed text itself and hands it up only
 * through onConfirm, while the saving flag and any server error come in from the screen, which
 * also decides when the dialog closes.
 */
@Composable
private fun FamilyDirectoryAddDialog(
    isSaving: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: (displayName: String, phone: String) -> Unit,
) {
    // Remembered inside the dialog, so the typed values survive the recompositions caused by
    // isSaving and error changes, but are dropped when the dialog closes.
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // Recomputed from the current text on each recomposition: a non-blank name plus a number that
    // FamilyDirectoryApi.isShareableNumber accepts. The Add button also requires that no save is
    // running, so a second request cannot start while one is in flight.
    val canSubmit = name.value.isNotBlank() && FamilyDirectoryApi.isShareableNumber(phone.value)

    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add a family contact") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Everyone in your family will be able to see and reach this person.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = AppTokens.Spacing.touchTargetMin)
                        .testTag("family_directory_add_name_field"),
                )
                Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
                // isError applies only to a non-blank field, so an empty field is not outlined in
                // red before the user has typed anything.
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { phone.value = it },
                    label = { Text("Phone number") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    isError = phone.value.isNotBlank() && !FamilyDirectoryApi.isShareableNumber(phone.value),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = AppTokens.Spacing.touchTargetMin)
                        .testTag("family_directory_add_phone_field"),
                )
                // At most one hint shows, chosen in this order: the error from the last add, then
                // a number that fails the check, then a valid number with no name. With both
                // fields blank nothing shows, and a server error stays above the hints while the
                // user edits, until the dialog closes or an add succeeds.
                when {
                    error != null -> {
                        Spacer(modifier = Modifier.height(AppTokens.Spacing.xs))
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Same test as isError on the phone field, so the red outline and this hint
                    // always appear together.
                    phone.value.isNotBlank() && !FamilyDirectoryApi.isShareableNumber(phone.value) -> {
                        Spacer(modifier = Modifier.height(AppTokens.Spacing.xs))
                        Text(
                            "That does not look like a phone number yet. Please check it.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Shown only once the number passes the check, so the request for a name comes
                    // after the number is right.
                    FamilyDirectoryApi.isShareableNumber(phone.value) && name.value.isBlank() -> {
                        Spacer(modifier = Modifier.height(AppTokens.Spacing.xs))
                        Text(
                            "Please enter a name for this contact.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name.value, phone.value) },
                enabled = canSubmit && !isSaving,
                modifier = Modifier.testTag("family_directory_add_confirm"),
            ) {
                Text("Add")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) {
                Text("Cancel")
            }
        },
    )
}

/**
 * Builds the attribution line under a card. A non-positive addedAtMillis means there is no usable
 * time, so the line names only the adder, or falls back to a general sentence when addedByName is
 * blank as well; for example, 0 with a blank name gives "Added to your family phone book".
 * Otherwise the date is appended, and "a family member" stands in for a blank name.
 */
private fun familyAddedLine(contact: FamilyDirectoryContact): String {
    if (contact.addedAtMillis <= 0L) {
        return if (contact.addedByName.isNotBlank()) {
            "Added by ${contact.addedByName}"
        } else {
            "Added to your family phone book"
        }
    }
    // The pattern gives the day number and full month name in the device locale with no year, and
    // SimpleDateFormat uses the default time zone, so the day shown is the local calendar day of
    // the stored instant.
    val date = SimpleDateFormat("d MMMM", Locale.getDefault()).format(Date(contact.addedAtMillis))
    val name = contact.addedByName.ifBlank { "a family member" }
    return "Added by $name on $date"
}

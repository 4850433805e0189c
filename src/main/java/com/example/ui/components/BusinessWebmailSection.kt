/*
 * The Business tab's Webmail section over ImapPop3MailService: the folders of the mailbox that the
 * account settings name (read over IMAP, sent over SMTP), each message as a BusinessWebmailSubTabItem
 * card with its reply and delete actions, a message's detail, the compose dialog (SendEmailAction)
 * and the account settings with their incoming and SMTP connection tests.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.util.ImapAccountConfig
import com.example.util.ImapPop3MailService
import com.example.util.MailProtocol
import com.example.util.WebmailFetchResult
import com.example.util.WebmailMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** The folders the section offers; SENT, TRASH and DRAFTS are kept on this phone by the service. */
private val WEBMAIL_FOLDERS = listOf("INBOX", "SENT", "TRASH", "DRAFTS")

/**
 * The body of one message card: sender, subject and time, with Reply (fills the compose states
 * and opens the dialog) and Delete (moves it to this phone's trash).
 */
@Composable
fun BusinessWebmailSubTabCardContent(
    email: WebmailMessage,
    selectedFolder: MutableState<String>,
    sdf: SimpleDateFormat,
    mailService: ImapPop3MailService,
    refreshEmails: (Boolean) -> Unit,
    context: Context,
    composeToAddress: MutableState<String>,
    composeSubjectText: MutableState<String>,
    composeBodyText: MutableState<String>,
    showComposeDialog: MutableState<Boolean>,
) {
    Column(Modifier.padding(12.dp)) {
        Text(email.subject, fontWeight = if (email.isRead) FontWeight.Normal else FontWeight.Bold)
        Text(if (selectedFolder.value == "SENT") "To ${email.recipient}" else email.sender, style = MaterialTheme.typography.bodySmall)
        Text(sdf.format(Date(email.timestamp)), style = MaterialTheme.typography.labelSmall)
        if (email.priority.equals("HIGH", ignoreCase = true)) ComposableSingletonsBusinessWebmailComponents.webmailHighPriorityBadge()
        Row {
            TextButton(onClick = {
                composeToAddress.value = email.sender.substringAfter('<').substringBefore('>').trim()
                composeSubjectText.value = if (email.subject.startsWith("Re:")) email.subject else "Re: ${email.subject}"
                composeBodyText.value = ""
                showComposeDialog.value = true
            }, content = ComposableSingletonsBusinessWebmailComponents.webmailReplyViaSmtpButtonContent)
            TextButton(onClick = DeleteEmailAction(mailService, email, refreshEmails, context, selectedFolder),
                content = ComposableSingletonsBusinessWebmailComponents.webmailDeleteButtonContent)
        }
    }
}

/** WEBMAIL: the mailbox of the account that the settings name. */
@Composable
fun BusinessWebmailSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val mailService = remember { ImapPop3MailService(context) }
    val config = remember { mutableStateOf(mailService.getConfig()) }
    val selectedFolder = remember { mutableStateOf("INBOX") }
    val mailResult = remember { mutableStateOf<WebmailFetchResult?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val selectedEmailForDetail = remember { mutableStateOf<WebmailMessage?>(null) }
    val composeTo = remember { mutableStateOf("") }
    val composeSubject = remember { mutableStateOf("") }
    val composeBody = remember { mutableStateOf("") }
    val showCompose = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val sdf = remember { SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault()) }
    val refreshEmails: (Boolean) -> Unit = { force ->
        scope.launch { refreshWebmailEmails(mailService, force, isLoading, selectedFolder, mailResult, config) }
    }
    LaunchedEffect(selectedFolder.value) { refreshEmails(false) }

    Column(modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(config.value.username.ifBlank { "No mailbox connected" }, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = { refreshEmails(true) }, content = ComposableSingletonsBusinessWebmailComponents.webmailRefreshButtonContent)
            TextButton(onClick = { showSettings.value = true }, content = ComposableSingletonsBusinessWebmailComponents.webmailCheckSettingsButtonContent)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            WEBMAIL_FOLDERS.forEach { folder ->
                FilterChip(selected = folder == selectedFolder.value, onClick = { selectedFolder.value = folder },
                    label = { Text(folder.lowercase().replaceFirstChar { it.uppercase() }) })
            }
        }
        Button(onClick = { composeTo.value = ""; composeSubject.value = ""; composeBody.value = ""; showCompose.value = true },
            content = ComposableSingletonsBusinessWebmailComponents.webmailComposeButtonContent)
        val result = mailResult.value
        when {
            isLoading.value && result == null -> Text("Loading your mailbox…", Modifier.padding(12.dp))
            result is WebmailFetchResult.NotConnected -> Column(Modifier.padding(12.dp)) {
                Text("Connect your mailbox to read and send e-mail here.")
                Button(onClick = { showSettings.value = true }, content = ComposableSingletonsBusinessWebmailComponents.webmailConnectEmailButtonContent)
            }
            result is WebmailFetchResult.Failed -> Column(Modifier.padding(12.dp)) {
                Text(result.reason)
                Button(onClick = { refreshEmails(true) }, content = ComposableSingletonsBusinessWebmailComponents.webmailTryAgainButtonContent)
            }
            result is WebmailFetchResult.Loaded -> {
                if (result.messages.isEmpty()) Text("No messages in this folder.", Modifier.padding(12.dp))
                val messageItem = BusinessWebmailSubTabItem(result.messages, haptic, mailService, selectedEmailForDetail, selectedFolder, sdf, refreshEmails,
                    context, composeTo, composeSubject, composeBody, showCompose)
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(result.messages.size) { index -> messageItem(this, index) }
                }
            }
        }
    }

    selectedEmailForDetail.value?.let { email ->
        AlertDialog(
            onDismissRequest = { selectedEmailForDetail.value = null },
            title = { Text(email.subject) },
            text = { Column { Text("From ${email.sender}"); Text("To ${email.recipient}"); Text(email.body, Modifier.padding(top = 8.dp)) } },
            confirmButton = { TextButton(onClick = { selectedEmailForDetail.value = null }) { Text("Close") } },
        )
    }
    if (showCompose.value) WebmailComposeDialog(mailService, context, refreshEmails, composeTo, composeSubject, composeBody, showCompose, selectedFolder)
    if (showSettings.value) WebmailSettingsDialog(mailService, config, showSettings, onSaved = { selectedFolder.value = "INBOX"; refreshEmails(true) })
}

/** The compose dialog: sends through [SendEmailAction] and stays open with its error on failure. */
@Composable
private fun WebmailComposeDialog(
    mailService: ImapPop3MailService,
    context: Context,
    refreshEmails: (Boolean) -> Unit,
    to: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
    showCompose: MutableState<Boolean>,
    selectedFolder: MutableState<String>,
) {
    val scope = rememberCoroutineScope()
    val isHighPriority = remember { mutableStateOf(false) }
    val isSending = remember { mutableStateOf(false) }
    val sendError = remember { mutableStateOf("") }
    val action = remember { SendEmailAction(mailService, context, refreshEmails, to, subject, body, isHighPriority, isSending, showCompose, selectedFolder, sendError) }
    AlertDialog(
        onDismissRequest = { showCompose.value = false },
        title = { Text("New e-mail") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(to.value, { to.value = it }, label = ComposableSingletonsBusinessWebmailComponents.webmailComposeToLabel, singleLine = true)
                OutlinedTextField(subject.value, { subject.value = it }, label = ComposableSingletonsBusinessWebmailComponents.webmailComposeSubjectLabel, singleLine = true)
                OutlinedTextField(body.value, { body.value = it }, label = ComposableSingletonsBusinessWebmailComponents.webmailComposeBodyLabel)
                switchRow("High priority", isHighPriority)
                if (sendError.value.isNotBlank()) Text(sendError.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(enabled = !isSending.value, onClick = {
                isSending.value = true
                sendError.value = ""
                scope.launch { action.send() }
            }) { Text(if (isSending.value) "Sending…" else "Send") }
        },
        dismissButton = { TextButton(onClick = { showCompose.value = false }, content = ComposableSingletonsBusinessWebmailComponents.webmailComposeCancelButtonContent) },
    )
}

/**
 * One server's fields (each state with its label), its SSL switch and its connection test, which
 * [onTest] starts while [isTesting] is raised; [result] is the test's answer.
 */
@Composable
private fun serverFields(
    fields: List<Pair<MutableState<String>, @Composable () -> Unit>>,
    sslText: String,
    useSsl: MutableState<Boolean>,
    testText: String,
    isTesting: MutableState<Boolean>,
    result: MutableState<Pair<Boolean, String>>,
    onTest: () -> Unit,
) {
    fields.forEach { (state, label) ->
        OutlinedTextField(state.value, { state.value = it }, label = label, singleLine = true, modifier = Modifier.fillMaxWidth())
    }
    switchRow(sslText, useSsl)
    TextButton(enabled = !isTesting.value, onClick = { isTesting.value = true; onTest() }) { Text(testText) }
    if (result.value.second.isNotBlank()) Text(result.value.second)
}

@Composable
private fun switchRow(text: String, state: MutableState<Boolean>) =
    Row(Modifier.toggleable(state.value, onValueChange = { state.value = it }), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = null)
    }

/** The account settings: incoming (IMAP or POP3) and outgoing SMTP servers, saved and tested. */
@Composable
private fun WebmailSettingsDialog(
    mailService: ImapPop3MailService,
    config: MutableState<ImapAccountConfig>,
    showSettings: MutableState<Boolean>,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val current = config.value
    val protocol = remember { mutableStateOf(current.protocol) }
    val host = remember { mutableStateOf(current.host) }
    val port = remember { mutableStateOf(current.port.toString()) }
    val username = remember { mutableStateOf(current.username) }
    val password = remember { mutableStateOf(current.password) }
    val useSsl = remember { mutableStateOf(current.useSsl) }
    val smtpHost = remember { mutableStateOf(current.smtpHost) }
    val smtpPort = remember { mutableStateOf(current.smtpPort.toString()) }
    val smtpUsername = remember { mutableStateOf(current.smtpUsername) }
    val smtpPassword = remember { mutableStateOf(current.smtpPassword) }
    val smtpUseSsl = remember { mutableStateOf(current.smtpUseSsl) }
    val incomingResult = remember { mutableStateOf(false to "") }
    val smtpResult = remember { mutableStateOf(false to "") }
    val isTestingIncoming = remember { mutableStateOf(false) }
    val isTestingSmtp = remember { mutableStateOf(false) }
    fun save() {
        mailService.saveConfig(mailService.getConfig().copy(
            protocol = protocol.value, host = host.value, port = port.value.trim().toIntOrNull() ?: current.port,
            username = username.value, password = password.value, useSsl = useSsl.value,
            smtpHost = smtpHost.value, smtpPort = smtpPort.value.trim().toIntOrNull() ?: current.smtpPort,
            smtpUsername = smtpUsername.value, smtpPassword = smtpPassword.value, smtpUseSsl = smtpUseSsl.value,
        ))
        config.value = mailService.getConfig()
    }
    AlertDialog(
        onDismissRequest = { showSettings.value = false },
        title = { Text("Mail account") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(protocol.value == MailProtocol.IMAP, { protocol.value = MailProtocol.IMAP }, ComposableSingletonsBusinessWebmailComponents.webmailImapChipLabel)
                    FilterChip(protocol.value == MailProtocol.POP3, { protocol.value = MailProtocol.POP3 }, ComposableSingletonsBusinessWebmailComponents.webmailPop3ChipLabel)
                }
                with(ComposableSingletonsBusinessWebmailComponents) {
                    serverFields(listOf(host to webmailIncomingHostLabel, port to webmailIncomingPortLabel, username to webmailIncomingUsernameLabel, password to webmailIncomingPasswordLabel),
                        "Incoming server uses SSL", useSsl, "Test incoming server", isTestingIncoming, incomingResult) {
                        save()
                        scope.launch { testIncomingConnectionAndStore(mailService, incomingResult, isTestingIncoming); config.value = mailService.getConfig() }
                    }
                    serverFields(listOf(smtpHost to webmailSmtpHostLabel, smtpPort to webmailSmtpPortLabel, smtpUsername to webmailSmtpUsernameLabel, smtpPassword to webmailSmtpPasswordLabel),
                        "SMTP server uses SSL", smtpUseSsl, "Test SMTP server", isTestingSmtp, smtpResult) {
                        save()
                        scope.launch { testSmtpConnectionAndStore(mailService, smtpResult, isTestingSmtp); config.value = mailService.getConfig() }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { save(); showSettings.value = false; onSaved() }, content = ComposableSingletonsBusinessWebmailComponents.webmailSaveAllSettingsButtonContent)
        },
        dismissButton = { TextButton(onClick = { showSettings.value = false }, content = ComposableSingletonsBusinessWebmailComponents.webmailSettingsCancelButtonContent) },
    )
}

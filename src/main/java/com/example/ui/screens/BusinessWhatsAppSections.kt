/*
 * The Business tab's two WhatsApp Cloud API sections: the business settings (the account's
 * credentials, saved and checked with testWhatsAppConnection) and the inbox (the conversations of
 * the business number as WhatsAppBusinessInboxItem cards, one conversation's messages, and new
 * messages sent through WhatsAppCloudApiService.sendTextMessage).
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.WhoCallerApplication
import com.example.data.model.BusinessContactEntity
import com.example.data.model.BusinessMessageDirection
import com.example.data.model.StaffDeviceEntity
import com.example.data.model.WhatsAppBusinessMessageEntity
import com.example.util.PhoneNumberNormalizer
import com.example.util.WhatsAppCloudApiService
import com.example.util.getConfig
import com.example.util.saveConfig
import com.example.util.sendTextMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** WHATSAPP_BUSINESS_SETTINGS: the Cloud API credentials of the business number, saved and tested. */
@Composable
fun WhatsAppBusinessSettingsSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saved = remember { WhatsAppCloudApiService.getConfig(context) }
    val phoneNumberId = remember { mutableStateOf(saved.phoneNumberId) }
    val wabaId = remember { mutableStateOf(saved.wabaId) }
    val accessToken = remember { mutableStateOf(saved.accessToken) }
    val apiVersion = remember { mutableStateOf(saved.apiVersion) }
    val verifyToken = remember { mutableStateOf(saved.webhookVerifyToken) }
    val testStatus = remember { mutableStateOf(if (saved.isConnected) "Connected" else "") }
    val isConnected = remember { mutableStateOf(saved.isConnected) }
    val isTesting = remember { mutableStateOf(false) }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("WhatsApp Business Cloud API", style = MaterialTheme.typography.titleMedium)
        SectionField("Phone number ID", phoneNumberId)
        SectionField("WhatsApp Business account ID", wabaId)
        SectionField("Access token", accessToken)
        SectionField("API version", apiVersion)
        SectionField("Webhook verify token", verifyToken)
        Button(enabled = !isTesting.value, onClick = {
            val config = saved.copy(phoneNumberId = phoneNumberId.value, wabaId = wabaId.value, accessToken = accessToken.value,
                apiVersion = apiVersion.value, webhookVerifyToken = verifyToken.value, isConnected = false)
            WhatsAppCloudApiService.saveConfig(context, config)
            isTesting.value = true
            scope.launch {
                testWhatsAppConnection(WhatsAppCloudApiService, testStatus, isConnected, isTesting)
                WhatsAppCloudApiService.saveConfig(context, WhatsAppCloudApiService.getConfig(context).copy(isConnected = isConnected.value))
            }
        }) { Text("Save and test connection") }
        if (testStatus.value.isNotBlank()) Text(testStatus.value)
    }
}

/** The body of one inbox card: who, the last message and when. */
@Composable
internal fun WhatsAppBusinessInboxCardContent(
    item: WhatsAppBusinessMessageEntity,
    resolvedContactName: String,
    contact: BusinessContactEntity?,
    staff: StaffDeviceEntity?,
    context: Context,
    sdf: SimpleDateFormat,
) {
    Column(Modifier.padding(12.dp)) {
        Text(resolvedContactName, fontWeight = FontWeight.Bold)
        val who = listOfNotNull(staff?.let { "Staff · ${it.department}" }, contact?.company?.takeIf { it.isNotBlank() }, item.phoneNumber)
        Text(who.joinToString(" · "), style = MaterialTheme.typography.labelSmall)
        Text((if (item.direction == BusinessMessageDirection.OUTGOING) "You: " else "") + item.messageBody, maxLines = 2)
        Text("${sdf.format(Date(item.timestamp))} · ${item.status.name.lowercase()}", style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * WHATSAPP_INBOX_API: the business number's conversations, newest first; a tap opens one with a
 * reply box, and "New message" writes to any number.
 */
@Composable
fun WhatsAppInboxSection(businessContacts: List<BusinessContactEntity>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { WhoCallerApplication.database(context) }
    remember { WhatsAppCloudApiService.getConfig(context) }
    val conversations by remember { db.whatsAppBusinessDao().getRecentConversations() }.collectAsState(initial = emptyList())
    val staff by remember { db.staffDeviceDao().getAllStaffDevices() }.collectAsState(initial = emptyList())
    val contactMap = remember(businessContacts) { businessContacts.associateBy { PhoneNumberNormalizer.normalize(it.phone) } }
    val staffMap = remember(staff) { staff.associateBy { PhoneNumberNormalizer.normalize(it.staffPhone) } }
    val sdf = remember { SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault()) }
    // The open conversation (number and name), or a blank number for a new message.
    var chat by remember { mutableStateOf<Pair<String, String>?>(null) }
    val inboxItem = WhatsAppBusinessInboxItem(conversations, contactMap, staffMap, { message, name -> chat = message.phoneNumber to (name ?: "") }, sdf, context)
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Button(onClick = { chat = "" to "" }) { Text("New message") } }
        if (conversations.isEmpty()) item { Text("No WhatsApp conversations yet.", Modifier.padding(8.dp)) }
        items(conversations.size) { index -> inboxItem(this, index) }
    }
    chat?.let { (phone, name) ->
        val number = remember(phone) { mutableStateOf(phone) }
        val text = remember(phone) { mutableStateOf("") }
        val thread by remember(phone) { db.whatsAppBusinessDao().getMessagesForContact(phone) }.collectAsState(initial = emptyList())
        var error by remember(phone) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { chat = null },
            title = { Text(if (phone.isBlank()) "New WhatsApp message" else name.ifBlank { phone }) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (phone.isBlank()) SectionField("Number", number)
                    thread.takeLast(20).forEach { m ->
                        Text((if (m.direction == BusinessMessageDirection.OUTGOING) "You: " else "") + m.messageBody + " (${m.status.name.lowercase()})",
                            style = MaterialTheme.typography.bodySmall)
                    }
                    SectionField("Message", text, singleLine = false)
                    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val to = number.value.trim()
                    val recipientName = name.ifBlank { contactMap[PhoneNumberNormalizer.normalize(to)]?.name.orEmpty() }
                    scope.launch {
                        val result = WhatsAppCloudApiService.sendTextMessage(to, text.value.trim(), recipientName, db)
                        if (result.isSuccess) { text.value = ""; error = ""; if (phone.isBlank()) chat = null } else error = result.exceptionOrNull()?.message.orEmpty()
                    }
                }) { Text("Send") }
            },
            dismissButton = { TextButton(onClick = { chat = null }) { Text("Close") } },
        )
    }
}

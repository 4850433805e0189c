/*
 * The instant chat tab (PERSONAL_CHAT): recent conversations from PersonalChatService, one thread
 * at a time with its messages, and a box to send a message to the open thread or to a new number.
 * While a thread is open its new messages are fetched every few seconds and marked read; the thread
 * can be cleared and its peer blocked or unblocked.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.util.PersonalChatService
import com.example.util.SessionAuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How often the open conversation asks the server for new messages. */
private const val CHAT_POLL_MS = 3_000L

@Composable
fun PersonalChatScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val service = remember { PersonalChatService(context.applicationContext) }
    val user by SessionAuthManager.currentUser.collectAsState()
    var peer by rememberSaveable { mutableStateOf<String?>(null) }
    var draft by rememberSaveable { mutableStateOf("") }
    var newPeer by rememberSaveable { mutableStateOf("") }
    BackHandler { if (peer != null) peer = null else onBack() }
    val recent by remember { service.getRecentConversationsFlow() }.collectAsState(initial = emptyList())
    val thread by remember(peer) { peer?.let { service.getConversationFlow(it) } ?: flowOf(emptyList()) }.collectAsState(initial = emptyList())
    val myPhone = user?.phoneNumber.orEmpty()
    val isBlocked = remember(peer) { mutableStateOf(false) }
    LaunchedEffect(peer, myPhone) {
        val open = peer ?: return@LaunchedEffect
        isBlocked.value = service.isUserBlocked(open)
        // Polled off the main thread, so the wait does not hold the screen's own clock.
        withContext(Dispatchers.IO) {
            while (isActive) {
                service.syncRemoteMessages(myPhone, open)
                service.markConversationRead(open)
                delay(CHAT_POLL_MS)
            }
        }
    }
    Column(modifier.fillMaxSize()) {
        val open = peer
        if (open == null) {
            Row(Modifier.padding(8.dp)) {
                OutlinedTextField(newPeer, { newPeer = it }, Modifier.weight(1f), placeholder = { Text("Number to chat with") }, singleLine = true)
                TextButton(onClick = { if (newPeer.isNotBlank()) peer = newPeer.trim() }) { Text("Start") }
            }
            LazyColumn(Modifier.weight(1f)) {
                items(recent, key = { it.id }) { msg ->
                    CallerListRow(msg.senderName.takeIf { msg.isIncoming }.orEmpty().ifBlank { msg.peerPhone }, msg.messageText, { peer = msg.peerPhone }) {}
                }
            }
        } else {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(open, Modifier.weight(1f).padding(8.dp))
                TextButton(onClick = { scope.launch { clearPersonalChat(service, open, context) } }) { Text("Clear chat") }
                TextButton(onClick = { scope.launch { toggleContactBlock(service, myPhone, open, context, isBlocked) } }) {
                    Text(if (isBlocked.value) "Unblock" else "Block")
                }
            }
            LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                items(thread, key = { it.id }) { msg ->
                    val unsent = if (msg.status == "FAILED" || msg.status == "BLOCKED") "  (not sent)" else ""
                    Text((if (msg.isIncoming) "← " else "→ ") + msg.messageText + unsent, Modifier.padding(vertical = 4.dp))
                }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp)) {
                OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = { Text("Message") })
                TextButton(onClick = {
                    val text = draft
                    draft = ""
                    scope.launch {
                        sendPersonalMessage(service, myPhone, open, user?.displayName.orEmpty(), text, context)
                    }
                }, enabled = draft.isNotBlank()) { Text("Send") }
            }
        }
    }
}

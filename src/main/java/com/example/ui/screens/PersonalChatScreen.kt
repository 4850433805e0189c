/*
 * The instant chat tab (PERSONAL_CHAT): recent conversations from PersonalChatService, one thread
 * at a time with its messages, and a box to send a message to the open thread or to a new number.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.util.PersonalChatService
import com.example.util.SessionAuthManager
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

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
    Column(modifier.fillMaxSize()) {
        val open = peer
        if (open == null) {
            Row(Modifier.padding(8.dp)) {
                OutlinedTextField(newPeer, { newPeer = it }, Modifier.weight(1f), placeholder = { Text("Number to chat with") }, singleLine = true)
                TextButton(onClick = { if (newPeer.isNotBlank()) peer = newPeer.trim() }) { Text("Start") }
            }
            LazyColumn(Modifier.weight(1f)) {
                items(recent, key = { it.id }) { msg ->
                    CallerListRow(msg.senderName.ifBlank { msg.peerPhone }, msg.messageText, { peer = msg.peerPhone }) {}
                }
            }
        } else {
            Text(open, Modifier.padding(16.dp))
            LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                items(thread, key = { it.id }) { msg -> Text((if (msg.isIncoming) "← " else "→ ") + msg.messageText, Modifier.padding(vertical = 4.dp)) }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp)) {
                OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = { Text("Message") })
                TextButton(onClick = {
                    val text = draft
                    draft = ""
                    scope.launch {
                        service.sendMessage(user?.phoneNumber.orEmpty(), open, user?.displayName.orEmpty(), text)
                    }
                }, enabled = draft.isNotBlank()) { Text("Send") }
            }
        }
    }
}

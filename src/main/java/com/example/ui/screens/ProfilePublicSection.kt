/*
 * The public-profile part of the Profile tab: the handle, name, headline, bio, avatar, links and
 * whether the e-mail and number show, published through ProfileScreenPublishProfile and marked
 * published (publishUserProfile); the cover picture (HostingerSyncService.uploadCoverPhoto); and
 * the public gallery, whose picked photos go up through uploadGalleryPhoto. [onPublished] lets the tab show "Mark my profile unpublished on this phone only".
 * The links already public are loaded (fetchMySocialProfile) and each can be edited (LinkRowContent,
 * EditLinkFormContent, SaveSocialLinkEditAction) or removed after a confirmation (RemoveLinkAction).
 */
package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Card
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.data.api.HostingerSyncService
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.EditLinkFormContent
import com.example.ui.components.getProfileHandle
import com.example.ui.components.HideDeleteLinkConfirm
import com.example.ui.components.LinkRowContent
import com.example.ui.components.RemoveLinkAction
import com.example.ui.components.SocialLink
import com.example.ui.components.TronConsoleAlertDialog
import com.example.util.ProfileLinkItem
import com.example.util.SessionAuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun ProfilePublicSection(user: SessionAuthManager.UserProfile?, userPrefs: UserPreferencesRepository, onPublished: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val phone = user?.phoneNumber.orEmpty()
    val name = remember { mutableStateOf(userPrefs.getUserProfileNameSync().ifBlank { user?.displayName.orEmpty() }) }
    // The handle offered first is the name in lower case, without spaces or signs.
    val derivedHandle = name.value.lowercase().filter { it.isLetterOrDigit() }
    val handle = remember { mutableStateOf(userPrefs.sharedPrefs.getString("user_profile_handle", "").orEmpty().ifBlank { derivedHandle }) }
    val business = remember { mutableStateOf(userPrefs.getUserProfileBusinessSync()) }
    val bio = remember { mutableStateOf("") }
    val email = remember { mutableStateOf(user?.email.orEmpty()) }
    val avatar = remember { mutableStateOf(user?.avatarEmoji.orEmpty().ifBlank { "👤" }) }
    val photoUrl = remember { mutableStateOf(user?.photoUrl.orEmpty()) }
    val links = remember { mutableStateOf<List<SocialLink>>(emptyList()) }
    val editingLinkIndex = remember { mutableStateOf<Int?>(null) }
    val deletingLinkIndex = remember { mutableStateOf<Int?>(null) }
    val editTitle = remember { mutableStateOf("") }
    val editUrl = remember { mutableStateOf("") }
    val editIcon = remember { mutableStateOf("") }
    val showAddLinkForm = remember { mutableStateOf(true) }
    val linkStatus = remember { mutableStateOf("") }
    val linkStatusIsError = remember { mutableStateOf(false) }
    val linkTitle = remember { mutableStateOf("") }
    val linkUrl = remember { mutableStateOf("") }
    val emailPublic = remember { mutableStateOf(false) }
    val phonePublic = remember { mutableStateOf(false) }
    val gallery = remember { mutableStateOf<List<HostingerSyncService.GalleryPhotoItem>>(emptyList()) }
    val uploading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    // Pictures go up under the handle this phone published; before any publish, under the one typed.
    val uploadHandle = { mutableStateOf(userPrefs.sharedPrefs.getString("user_profile_handle", "").orEmpty().ifBlank { handle.value }) }
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            uploadGalleryPhoto(context, uri, phone, uploading, uploadHandle(), derivedHandle, scope, gallery, userPrefs)
        }
    }

    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            val bytes = com.example.util.ProfilePhotoHelper.compressToThumbnail(context, uri)
            val cleanHandle = getProfileHandle(uploadHandle())
            status.value = if (bytes == null) "The picture could not be read."
            else HostingerSyncService.uploadCoverPhoto(context, bytes, cleanHandle, phone).fold({ "Cover picture saved." }, { it.message ?: "The cover picture could not be saved." })
        }
    }

    // The links already public, with the ids that editing and removing them need.
    val loadLinks: suspend () -> Unit = {
        HostingerSyncService.fetchMySocialProfile(context, phone, user?.email.orEmpty(), userPrefs.sharedPrefs.getString("user_profile_handle", "").orEmpty())
            .getOrNull()?.let { profile ->
                links.value = profile.links.map { SocialLink(it.id, it.title, it.url, it.iconType) }
                handle.value = profile.handle.ifBlank { handle.value }
            }
    }
    LaunchedEffect(phone) { loadLinks() }

    Text("Public profile", style = MaterialTheme.typography.titleMedium)
    listOf("Handle" to handle, "Name" to name, "Headline" to business, "Bio" to bio, "Avatar" to avatar).forEach { (label, state) ->
        OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
    }
    listOf("Show my e-mail" to emailPublic, "Show my number" to phonePublic).forEach { (label, state) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            Switch(state.value, { state.value = it })
        }
    }
    links.value.forEachIndexed { idx, link ->
        if (editingLinkIndex.value == idx) Card(Modifier.fillMaxWidth()) {
            with(EditLinkFormContent(editIcon, editTitle, editUrl, handle, link, idx, links, editingLinkIndex, linkStatus, linkStatusIsError, scope)) { Content() }
        } else Card(Modifier.fillMaxWidth()) { LinkRowContent(link, idx, editingLinkIndex, editTitle, editUrl, editIcon, showAddLinkForm, deletingLinkIndex)(this) }
        if (deletingLinkIndex.value == idx) TronConsoleAlertDialog(
            onDismissRequest = HideDeleteLinkConfirm(deletingLinkIndex),
            confirmButton = { TextButton(onClick = RemoveLinkAction(link, scope, handle, links, idx, deletingLinkIndex, linkStatus, linkStatusIsError)) { Text("Remove") } },
            dismissButton = { TextButton(onClick = HideDeleteLinkConfirm(deletingLinkIndex)) { Text("Keep") } },
            title = { Text("Remove this link?") },
            text = { Text("${link.title}: ${link.url}") },
        )
    }
    if (linkStatus.value.isNotEmpty()) Text(linkStatus.value, color = if (linkStatusIsError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
    // The add-link fields step aside while a link is being edited.
    if (showAddLinkForm.value || editingLinkIndex.value == null) {
        OutlinedTextField(linkTitle.value, { linkTitle.value = it }, Modifier.fillMaxWidth(), label = { Text("Link title") }, singleLine = true)
        OutlinedTextField(linkUrl.value, { linkUrl.value = it }, Modifier.fillMaxWidth(), label = { Text("Link address") }, singleLine = true)
        OutlinedButton(
            onClick = {
                links.value = links.value + SocialLink(0, linkTitle.value.trim(), linkUrl.value.trim(), "🔗")
                linkTitle.value = ""
                linkUrl.value = ""
            },
            enabled = linkTitle.value.isNotBlank() && linkUrl.value.isNotBlank(),
        ) { Text("Add link") }
    }
    Button(
        onClick = {
            val cleanHandle = getProfileHandle(handle)
            scope.launch {
                val answer = ProfileScreenPublishProfile(
                    context, cleanHandle, phone, emailPublic.value, phonePublic.value,
                    name, business, bio, email, avatar, mutableStateOf(links.value.map { ProfileLinkItem(it.title, it.url, it.icon) }), photoUrl,
                )()
                // A refused publish shows the refusal and changes nothing.
                answer.exceptionOrNull()?.let { status.value = it.message ?: "The profile could not be published."; return@launch }
                // Publishing gives every link a new id on the server; they are loaded under the handle just published.
                userPrefs.setUserProfileHandle(cleanHandle)
                loadLinks()
                publishUserProfile(userPrefs)
                status.value = "Your profile is public as @$cleanHandle"
                onPublished()
            }
        },
        enabled = handle.value.isNotBlank(),
    ) { Text("Publish my profile") }
    Text("Gallery: ${gallery.value.size} photo(s)" + if (uploading.value) " · uploading…" else "")
    OutlinedButton(onClick = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
        Text("Add a gallery photo")
    }
    OutlinedButton(onClick = { pickCover.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
        Text("Change my cover picture")
    }
    status.value?.let { Text(it) }
}

/*
 * The "who is checking my phone" screen: every sign-in to the account on this phone that went
 * wrong, newest first, as SignInAttemptRecorder wrote them (who was tried, why it was turned away,
 * when, and the front-camera photo taken at that moment when there is one). A tap opens the
 * attempt with its photo, which can be shared or removed together with the record. The fixed
 * pieces (header, icons, empty card, button contents) come from
 * ComposableSingletonsWhoCheckingMyPhoneScreenKt.
 */
package com.example.ui.screens

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.SignInAttemptEntity
import com.example.data.repository.SignInAttemptRepository
import com.example.security.SignInAttemptReason
import com.example.security.SignInAttemptRecorder
import com.example.ui.components.GlassmorphicCard
import com.example.ui.theme.AppTokens
import com.example.util.FileOpenerHelper
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Renders the list entry at a given index as a FailedTryCard whose click stores that entity in the
 * shared openAttempt state.
 */
private class FailedAttemptItem(
    private val items: List<SignInAttemptEntity>,
    private val openAttempt: MutableState<SignInAttemptEntity?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entity = items[index]
        // Remembered per entity, so recomposition reuses one click lambda until the item at this
        // index changes.
        val onClick = remember(entity) { { openAttempt.value = entity } }
        FailedTryCard(entity, onClick)
    }
}

/** One failed attempt: who was tried, why it was turned away, and when. */
@Composable
private fun FailedTryCard(entity: SignInAttemptEntity, onClick: () -> Unit) {
    GlassmorphicCard(
        modifier = Modifier.fillMaxWidth().testTag("who_checking_attempt"),
        onClick = onClick,
    ) {
        Text(entity.identifier.ifBlank { "Unknown account" }, fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.titleSm)
        Text(SignInAttemptReason.inPlainWords(entity.reason), fontSize = AppTokens.Type.bodyMd)
        Text(
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(entity.happenedAt)) +
                if (entity.photoPath.isNullOrBlank()) "" else "  •  photo",
            fontSize = AppTokens.Type.labelSm,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhoCheckingMyPhoneScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember(context) { SignInAttemptRepository.create(context) }
    val failed by remember(repository) { repository.observeFailed() }.collectAsState(initial = emptyList())
    val openAttempt = remember { mutableStateOf<SignInAttemptEntity?>(null) }

    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsWhoCheckingMyPhoneScreenKt.headerContent,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsWhoCheckingMyPhoneScreenKt.backIcon) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = AppTokens.Spacing.screenH, vertical = AppTokens.Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Card.gap),
        ) {
            if (failed.isEmpty()) {
                item { GlassmorphicCard(Modifier.fillMaxWidth(), content = ComposableSingletonsWhoCheckingMyPhoneScreenKt.glassCardContent) }
            } else {
                val row = FailedAttemptItem(failed, openAttempt)
                items(failed.size, key = { failed[it].id }) { index -> row(this, index) }
            }
        }
    }

    openAttempt.value?.let { attempt ->
        val photo = attempt.photoPath?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.exists() }
        val bitmap = remember(photo) { photo?.let { BitmapFactory.decodeFile(it.absolutePath) } }
        AlertDialog(
            onDismissRequest = { openAttempt.value = null },
            title = { Text(attempt.identifier.ifBlank { "Unknown account" }) },
            text = {
                Column {
                    Text(SignInAttemptReason.inPlainWords(attempt.reason))
                    if (attempt.photoNote.isNotBlank()) Text(attempt.photoNote, fontSize = AppTokens.Type.labelSm)
                    if (bitmap != null) {
                        Spacer(Modifier.heightIn(min = 8.dp))
                        Image(bitmap.asImageBitmap(), "Photo taken at this attempt", Modifier.fillMaxWidth().heightIn(max = 320.dp), contentScale = ContentScale.Fit)
                    }
                }
            },
            confirmButton = {
                Row {
                    if (photo != null) {
                        OutlinedButton(onClick = { FileOpenerHelper.shareFile(context, photo) }, content = ComposableSingletonsWhoCheckingMyPhoneScreenKt.shareButtonContent)
                        Spacer(Modifier.width(8.dp))
                    }
                    OutlinedButton(
                        onClick = {
                            openAttempt.value = null
                            scope.launch { SignInAttemptRecorder.remove(context, attempt.id) }
                        },
                        content = ComposableSingletonsWhoCheckingMyPhoneScreenKt.removeButtonContent,
                    )
                }
            },
            dismissButton = { TextButton(onClick = { openAttempt.value = null }, content = { ComposableSingletonsWhoCheckingMyPhoneScreenKt.closeIcon() }) },
        )
    }
}

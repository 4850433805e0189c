/*
 * The "Caller & Reports" sheet for one logged call: who called (name, number, tag, place and a
 * spam mark), the AI summary of the call when there is one, quick actions (call back, chat, SMS,
 * share, search the web) and the community reviews for the number. The user can post one review
 * with a 1-5 star rating, and delete their own reviews (an admin may delete any). Every change goes
 * out through the callbacks; the sheet itself stores nothing.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.CallLogEntity
import com.example.data.model.PhoneCommentEntity
import com.example.ui.theme.AppShape
import com.example.util.SafeLog

/** Test tag on the review text field. */
const val CALLER_PROFILE_REVIEW_FIELD_TAG = "caller_profile_review_field"

/**
 * Caller profile for [callLog]. [providedAiSummary] is shown when not blank, and
 * [isSummarizing] shows that one is on its way. [comments] are the reviews for the number;
 * [currentUser] is the author name of this user's own reviews, which they may delete, as an
 * [isAdmin] may delete any. [lastFetchedSyncMillis] (0 when never) says how fresh the reviews
 * are. [floatingBubbleEnabled] is taken from the callers that pass it; the sheet looks the same
 * either way. [onNotSpam], given for a reported number, withdraws the spam report.
 * [onPostComment] gets the phone, the star rating and the text; [onCallBack] the
 * phone and the name.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CallerProfileDialog(
    callLog: CallLogEntity,
    providedAiSummary: String?,
    isSummarizing: Boolean,
    comments: List<PhoneCommentEntity>,
    currentUser: String,
    lastFetchedSyncMillis: Long,
    isAdmin: Boolean,
    floatingBubbleEnabled: Boolean,
    onDismiss: () -> Unit,
    onDeleteComment: (PhoneCommentEntity) -> Unit,
    onPostComment: (phone: String, rating: Float, comment: String) -> Unit,
    onCallBack: (phone: String, name: String) -> Unit,
    onNotSpam: ((phone: String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val pieces = ComposableSingletonsCallerProfileDialogKt
    val phone = callLog.phone
    val name = callLog.callerName.ifBlank { phone }
    val reviewText = remember { mutableStateOf("") }
    val reviewRating = remember { mutableFloatStateOf(0f) }
    // Intents leave the app, so a missing handler is logged rather than crashing the sheet.
    val open: (Intent) -> Unit = { intent ->
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            SafeLog.w("CallerProfileDialog", "No app could take this action", e)
        }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier.fillMaxWidth(0.94f),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(
                Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(name, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = MaterialTheme.colorScheme.onSurface)
                        Text(phone, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        val details = listOf(callLog.tag, callLog.location).filter { it.isNotBlank() && it != "Unknown" }
                        if (details.isNotEmpty()) {
                            Text(details.joinToString(" · "), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        if (callLog.isSpam) {
                            Text(
                                "Reported as spam" + (callLog.spamCategory?.let { " · $it" } ?: ""),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                    IconButton(onClick = onDismiss, content = pieces.closeBadge)
                }

                if (isSummarizing) {
                    Text("Summarizing this call…", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else if (!providedAiSummary.isNullOrBlank()) {
                    Text("AI summary", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Text(providedAiSummary, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface)
                }

                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { onCallBack(phone, name) }) { Text(CallerProfileActions.labelFor(CallerProfileAction.CALL)) }
                    if (CallerProfileActions.canReach(phone)) {
                        val digits = phone.filter { it.isDigit() }
                        OutlinedButton(
                            onClick = { open(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits"))) },
                            content = pieces.chatRow,
                        )
                        OutlinedButton(
                            onClick = { open(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone"))) },
                            content = pieces.smsRow,
                        )
                        OutlinedButton(onClick = {
                            open(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(phone))))
                        }) { Text(CallerProfileActions.labelFor(CallerProfileAction.SEARCH_WEB)) }
                    }
                    OutlinedButton(
                        onClick = {
                            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "$name: $phone")
                            open(Intent.createChooser(send, "Share Contact"))
                        },
                        content = pieces.shareContactRow,
                    )
                    // A reported number can be taken off the spam list.
                    if (onNotSpam != null) OutlinedButton(onClick = { onNotSpam(phone) }) { Text("Not spam") }
                }

                HorizontalDivider()
                Text("Community reports (${comments.size})", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                if (lastFetchedSyncMillis > 0L) {
                    val minutes = ((System.currentTimeMillis() - lastFetchedSyncMillis) / 60_000L).coerceAtLeast(0L)
                    val age = if (minutes < 60) "$minutes min ago" else "${minutes / 60} h ago"
                    Text("Synced $age", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                comments.forEach { comment ->
                    Row(verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                stars(comment.rating) + "  " + comment.authorName + if (comment.isVerifiedUser) " ✓" else "",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(comment.comment, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface)
                        }
                        if (isAdmin || comment.authorName == currentUser) {
                            IconButton(onClick = { onDeleteComment(comment) }, content = pieces.deleteIcon)
                        }
                    }
                }

                HorizontalDivider()
                Row {
                    (1..5).forEach { star ->
                        Text(
                            if (star <= reviewRating.floatValue) "★" else "☆",
                            fontSize = 24.sp,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.clickable { reviewRating.floatValue = star.toFloat() }.padding(4.dp)
                                .testTag("caller_profile_star_$star"),
                        )
                    }
                }
                OutlinedTextField(
                    value = reviewText.value,
                    onValueChange = { reviewText.value = it },
                    placeholder = pieces.reviewPlaceholder,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp).testTag(CALLER_PROFILE_REVIEW_FIELD_TAG),
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss, content = pieces.closeLabel)
                    // A review needs a rating; the text may stay empty.
                    Button(
                        enabled = reviewRating.floatValue > 0f,
                        onClick = {
                            onPostComment(phone, reviewRating.floatValue, reviewText.value.trim())
                            reviewText.value = ""
                            reviewRating.floatValue = 0f
                        },
                        content = pieces.updateRow,
                    )
                }
            }
        }
    }
}

/** "★★★☆☆" for a 3-star rating; fractions round to the nearest star. */
private fun stars(rating: Float): String {
    val full = Math.round(rating).coerceIn(0, 5)
    return "★".repeat(full) + "☆".repeat(5 - full)
}

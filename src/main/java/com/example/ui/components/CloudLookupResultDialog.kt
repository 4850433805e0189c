/*
 * Shows everything known about one phone number in a dialog. A launched effect first reads the
 * saved row through ContactEnricher and puts it in cloudCaller, so the card appears at once. It
 * then runs the cloud query and replaces cloudCaller with the remote answer, keeping the saved
 * rating when the saved row answers for this number. The body passes cloudCaller through
 * CallerNameRules.believedRow, so the card, status pills and search shortcuts all come from one
 * belief. Several state flags together decide whether the auto-close timer may run. The browser,
 * notes and name-suggestion dialogs are composed beside the alert and write back into cloudCaller,
 * so the card updates without a new lookup.
 */
package com.example.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallerEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.BusinessTeal
import com.example.ui.theme.GreenLight
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.util.CallerNameHelper
import com.example.util.CallerNameRules
import com.example.util.ContactEnricher
import com.example.util.ContactLookupHelper
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import com.example.util.WhatsAppCloudApiService
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Upper bound for the scrollable dialog body outside the Tron theme. */
private val BODY_SCROLL_CEILING = 420.dp

/**
 * Dialog that shows what is known about a number: the saved row first, then the cloud answer.
 *
 * @param onDismiss Called when the dialog closes, including by the auto-close timer.
 * @param onSaveContact Shows a button that receives the phone number.
 * @param onSuggest Shows a button, for numbers not in the phonebook, that receives the phone number and shown name.
 * @param onSave Shows a pill that receives the phone number and shown name.
 * @param onSaveNotes Receives the phone number and the private notes saved in the notes editor.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CloudLookupResultDialog(
    phone: String,
    name: String = "",
    onDismiss: () -> Unit,
    onSaveContact: ((String) -> Unit)? = null,
    onSuggest: ((String, String) -> Unit)? = null,
    onSave: ((String, String) -> Unit)? = null,
    onSaveNotes: ((String, String) -> Unit)? = null
) {
    // The context is shared by the clipboard helper, the phonebook checks, the notifier and the
    // lookup services.
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // This scope is handed to the enrichment and cloud calls and is used to save name suggestions.
    // It is cancelled when this dialog leaves composition, so a pending suggestion save stops with
    // the dialog.
    val coroutineScope = rememberCoroutineScope()

    // Starts true and is cleared by the lookup effect as soon as the saved-row read finishes,
    // before the cloud query starts. Only this first phase shows the full-size spinner in place of
    // the card.
    var isLoading by remember { mutableStateOf(true) }
    // True while the cloud lookup is still running after the saved row has been shown.
    var isSearchingDirectory by remember { mutableStateOf(false) }
    // Holds the row the card shows. It stays null until a saved row or a cloud answer arrives; the
    // body substitutes a placeholder entity while it is null. The notes and name editors also
    // change it in place.
    var cloudCaller by remember { mutableStateOf<CallerEntity?>(null) }
    // Set only when the cloud query throws and no row has been shown yet. A new phone clears it
    // again when the effect restarts.
    var lookupErrorMessage by remember { mutableStateOf<String?>(null) }
    // A non-null value composes the in-app browser on that URL and holds off the auto-close timer.
    // The browser's close callback sets it back to null.
    var browserUrl by remember { mutableStateOf<String?>(null) }
    // Every search pill writes this before it sets browserUrl, so the browser title always matches
    // the search that was opened.
    var browserTitle by remember { mutableStateOf("Sherlock Holmes Web Investigation") }
    // Each of these flags opens its editor dialog below, and while either is true the auto-close
    // timer is held off.
    var isEditingNotes by remember { mutableStateOf(false) }
    var isSuggestingName by remember { mutableStateOf(false) }

    // Scrolling the body counts as interaction and stops the auto-close timer.
    val dialogScrollState = rememberScrollState()
    // Under the Tron theme the body gets neither a height cap nor a scroll modifier here. The
    // scroll state is then never attached, its value stays 0 and scrolling cannot set
    // hasInteracted, so only the touch detector on the body does.
    val bodyScrollModifier = if (WhoCallerThemeStyle.isTron()) {
        Modifier
    } else {
        Modifier
            .heightIn(max = BODY_SCROLL_CEILING)
            .verticalScroll(dialogScrollState)
    }
    // Once set, this flag is never reset here, so after the first touch, scroll or Save tap the
    // dialog no longer closes by itself.
    var hasInteracted by remember { mutableStateOf(false) }
    LaunchedEffect(dialogScrollState) {
        // snapshotFlow emits each new scroll offset. Any offset above 0 marks interaction, and
        // scrolling back to the top does not undo it because the flag stays set.
        snapshotFlow { dialogScrollState.value }.collect { v -> if (v > 0) hasInteracted = true }
    }

    // Auto-close after 2 s only while nothing is loading and the user has
    // neither interacted nor opened the browser or one of the editors.
    val dismissSignal = rememberAutoDismissSignal(
        !isLoading &&
            !isSearchingDirectory &&
            !hasInteracted &&
            browserUrl == null &&
            !isEditingNotes &&
            !isSuggestingName,
        2000L,
        onDismiss
    )
    // Keeps only digits and plus signs, for example "+1 (555) 010-9999" becomes "+15550109999".
    // This form feeds the lookups, the phonebook checks and the length check for the messaging
    // pills. Keyed on phone, so it is recomputed only when the number changes.
    val cleanPhone = remember(phone) { phone.replace(Regex("[^0-9+]"), "") }
    // This formatted form is used only for display text and browser titles; callbacks and copies
    // use the raw phone.
    val displayPhone = remember(phone) { PhoneNumberNormalizer.formatDisplay(phone) }

    // Quick copy helper
    val doCopy: (String, String) -> Unit = remember(context) {
        { text, label ->
            try {
                // Puts the text on the clipboard under the given label and then shows a console
                // notice. Because the lambda is remembered per context, it stays the same instance
                // across recompositions.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(label, text)
                clipboard.setPrimaryClip(clip)
                TronConsoleNotifier.notify(context, "Copied $text to clipboard")
            } catch (e: Exception) {
                // A failed clipboard call is logged and swallowed, so the notice is not shown and
                // the dialog stays open.
                SafeLog.w("CloudLookupResultDialog", "Something in this part did not work", e)
            }
        }
    }

    // The saved row is read and shown first; the cloud lookup runs after it,
    // and its answer replaces the saved one when it arrives.
    LaunchedEffect(phone) {
        // Clears any error left from a lookup for an earlier number before the new lookup starts.
        lookupErrorMessage = null

        // A saved row only counts when it answers for the number being looked up.
        val localPrior = try {
            // The saved-row read runs on the IO dispatcher. If it throws, the result becomes null,
            // so the cloud query still runs without a fallback.
            withContext(Dispatchers.IO) {
                ContactEnricher.enrich(cleanPhone, context, coroutineScope)
            }
        } catch (e: Exception) {
            SafeLog.w("CloudLookupResultDialog", "The saved row for this number could not be read", e)
            null
        }?.takeIf {
            // Drops a saved row whose phone does not answer for the requested number. A dropped
            // row is not shown, is not passed as the cloud fallback and cannot lend its rating.
            CallerNameRules.rowAnswersForNumber(it.phone, phone)
        }

        withContext(Dispatchers.IO) {
            // Publishing the saved row before the cloud query lets the card show it right away.
            // When there is none, cloudCaller keeps its current value, which is null on the first
            // run, and the body then shows the placeholder.
            if (localPrior != null) {
                cloudCaller = localPrior
            }
        }

        // isSearchingDirectory is set before isLoading is cleared, so there is no moment where
        // both are false. Such a moment would let the auto-close condition pass before the cloud
        // query has even started.
        isSearchingDirectory = true
        isLoading = false
        try {
            // This captures the saved row inside the IO block so the rating merge below can use it
            // after the call returns.
            var ratedRow: CallerEntity? = null
            val remoteCaller = withContext(Dispatchers.IO) {
                // The saved row is passed as the transient fallback the service may fall back on.
                // The call blocks this coroutine until the remote answer or an exception arrives.
                val answer = WhatsAppCloudApiService.queryCallerNative(
                    cleanPhone, context, coroutineScope, transientFallback = localPrior
                )
                ratedRow = localPrior
                answer
            }
            // A null answer leaves the card on the saved row, or on the placeholder when there was
            // none.
            if (remoteCaller != null) {
                // Keep the rating of a saved row that answers for this number.
                val ratingSource = ratedRow?.takeIf { CallerNameRules.rowAnswersForNumber(it.phone, phone) }
                cloudCaller = ratingSource?.let {
                    remoteCaller.copy(rating = it.rating, ratingsCount = it.ratingsCount)
                } ?: remoteCaller
            }
        } catch (e: Exception) {
            // A cloud failure is reported only when there is nothing else to show. If the saved
            // row is already on screen, the failure is silent and the row stays.
            if (cloudCaller == null) {
                lookupErrorMessage = "Cloud Lookup Offline \u2014 Using what is saved on this phone."
            }
        } finally {
            // The flag is cleared after both success and failure, which is what finally lets the
            // auto-close timer start.
            isSearchingDirectory = false
        }
    }

    // Both the outside-dismiss request and the Close button go through dismissSignal from
    // rememberAutoDismissSignal rather than calling onDismiss directly.
    TronConsoleAlertDialog(
        onDismissRequest = dismissSignal,
        confirmButton = {
            Button(
                onClick = dismissSignal,
                modifier = Modifier.heightIn(min = AppTokens.Layout.touchMin),
                shape = AppShape.chip
            ) {
                Text("Close")
            }
        },
        title = { Text("Caller Lookup") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(bodyScrollModifier)
                    .pointerInput(Unit) {
                        // Listening on the Initial pass with requireUnconsumed off sees every
                        // press before the pills, buttons or copy box handle it. The down event is
                        // not consumed, so those children still get their tap, and any touch in
                        // the body stops the auto-close.
                        awaitEachGesture {
                            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                            hasInteracted = true
                        }
                    },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The spinner appears only while the saved row is being read. During the cloud
                // phase the card is shown, with the small inline indicator further down.
                if (isLoading) {
                    Spacer(modifier = Modifier.height(16.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 3.dp
                    )
                    Spacer(modifier = Modifier.height(14.dp))
                    Text(
                        "Sherlock investigating $displayPhone...",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = AppTokens.Type.labelLg,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                } else {
                    // With nothing loaded, the placeholder takes the requested phone, so
                    // rowAnswers below is true for it. Its name is the passed name, or "Unlisted
                    // Number" when that is blank.
                    val entity = cloudCaller ?: CallerEntity(
                        phone = phone,
                        name = name.ifBlank { "Unlisted Number" },
                        isContact = false,
                        isBlocked = false
                    )
                    // The tag, the verified badge and the notes are taken from the entity only
                    // when its phone answers for the requested number; otherwise they are blank or
                    // false.
                    val rowAnswers = CallerNameRules.rowAnswersForNumber(entity.phone, phone)
                    // The believed row supplies the name, spam state, rating, location and contact
                    // flag for everything below.
                    val belief = CallerNameRules.believedRow(entity, phone)
                    val isSpam = belief.isSpam
                    // The rating pill needs both a positive score and at least one rating; a 4.0
                    // score with 0 ratings is hidden.
                    val hasRating = belief.rating > 0f && belief.ratingsCount > 0
                    val tag = if (rowAnswers) entity.tag else ""
                    val isVerified = rowAnswers && entity.isVerified
                    val notes = if (rowAnswers) entity.notes else ""
                    // The shown name falls back in order: the believed name, then the passed name,
                    // then "Unlisted Number".
                    val displayName = belief.name.ifBlank { name.ifBlank { "Unlisted Number" } }
                    // The contact check tries, in order, the believed contact flag, the raw phone,
                    // the cleaned phone and, when the cleaned phone has at least 10 characters,
                    // its last 10 characters. For example "+15550109999" is also tried as
                    // "5550109999". The chain stops at the first match, and remember keeps the
                    // phonebook from being queried on every recomposition.
                    val isSavedContact = remember(entity.phone, belief.isContact, phone) {
                        belief.isContact ||
                            ContactLookupHelper.isContactInPhonebook(context, phone) ||
                            ContactLookupHelper.isContactInPhonebook(context, cleanPhone) ||
                            (cleanPhone.length >= 10 &&
                                ContactLookupHelper.isContactInPhonebook(context, cleanPhone.takeLast(10)))
                    }

                    lookupErrorMessage?.let { message ->
                        Text(
                            message,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = AppTokens.Type.labelMd,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // Spam switches both the card fill and its border to the error colours; every
                    // other row uses the primary colours.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = AppShape.card,
                        color = if (isSpam) {
                            MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.45f)
                        } else {
                            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
                        },
                        border = BorderStroke(
                            1.dp,
                            if (isSpam) {
                                MaterialTheme.colorScheme.error.copy(alpha = 0.4f)
                            } else {
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
                            }
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The first part of the name is shown large next to the verified
                            // badge, and the rest goes on a smaller line below only when it is not
                            // blank.
                            val (firstName, restName) = CallerNameHelper.splitFirstAndRestName(displayName)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    firstName,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 17.sp.fluid(),
                                    fontWeight = FontWeight.ExtraBold
                                )
                                // The badge appears only when the row answers for this number and
                                // is marked verified.
                                if (isVerified) {
                                    Spacer(modifier = Modifier.width(4.dp))
                                    TronIcon(
                                        Icons.Default.CheckCircle,
                                        "Verified",
                                        Modifier.size(AppTokens.Icon.sm),
                                        Color(0xFF16A34A)
                                    )
                                }
                            }
                            if (restName.isNotBlank()) {
                                Spacer(modifier = Modifier.height(2.dp))
                                Text(
                                    restName,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = AppTokens.Type.bodyMd,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            // This inline indicator shows for the whole cloud phase, after the
                            // saved row is already on the card.
                            if (isSearchingDirectory) {
                                Spacer(modifier = Modifier.height(4.dp))
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(12.dp),
                                        color = MaterialTheme.colorScheme.primary,
                                        strokeWidth = 2.dp
                                    )
                                    Text(
                                        "Still searching the directory...",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = AppTokens.Type.labelMd
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Text(
                                    displayPhone,
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = AppTokens.Type.labelLg,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // The copy target is sized to the minimum touch size even though
                                // the icon inside is 14 dp. It copies the raw phone, not the
                                // formatted one.
                                Box(
                                    modifier = Modifier
                                        .size(AppTokens.Layout.touchMin)
                                        .clickable { doCopy(phone, "Phone Number") },
                                    contentAlignment = Alignment.Center
                                ) {
                                    TronIcon(
                                        Icons.Default.ContentCopy,
                                        "Copy Number",
                                        Modifier.size(14.dp),
                                        MaterialTheme.colorScheme.primary
                                    )
                                }
                            }
                            // The location line appears only when the believed row has a non-blank
                            // location.
                            if (belief.location.isNotBlank()) {
                                Spacer(modifier = Modifier.height(2.dp))
                                Text(
                                    "\ud83d\udccd ${belief.location}",
                                    color = MaterialTheme.colorScheme.outline,
                                    fontSize = AppTokens.Type.labelMd
                                )
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // At most one status pill is shown, in order of precedence: spam,
                                // then verified, then saved contact. A number that is both spam
                                // and verified shows only the spam alert.
                                if (isSpam) {
                                    AppPill("\u26a0\ufe0f SPAM ALERT", PillTone.Danger)
                                } else if (isVerified) {
                                    AppPill("\u2713 VERIFIED CALLER", PillTone.Success)
                                } else if (isSavedContact) {
                                    AppPill("SAVED CONTACT", PillTone.Neutral)
                                }
                                // The score is formatted with the US locale and one decimal place,
                                // so the decimal separator is always a dot. For example 3.7 from 5
                                // ratings reads "3.7 (5)".
                                if (hasRating) {
                                    Surface(
                                        shape = AppShape.pill,
                                        color = Color(0xFFFEF3C7),
                                        border = BorderStroke(0.8.dp, Color(0xFFF59E0B))
                                    ) {
                                        Row(
                                            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            TronIcon(
                                                Icons.Default.Star,
                                                null,
                                                Modifier.size(11.dp),
                                                Color(0xFFD97706)
                                            )
                                            Spacer(modifier = Modifier.width(3.dp))
                                            Text(
                                                String.format(Locale.US, "%.1f (%d)", belief.rating, belief.ratingsCount),
                                                color = Color(0xFF92400E),
                                                fontSize = AppTokens.Type.labelSm,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                                // The tag pill is left out when the tag is blank or equals
                                // "Unknown" in any case.
                                if (tag.isNotBlank() && !tag.equals("Unknown", ignoreCase = true)) {
                                    AppPill(tag, PillTone.Neutral)
                                }
                            }
                        }
                    }

                    // No usable name yet: offer to suggest one.
                    if (belief.name.isBlank() ||
                        belief.name.equals("Unlisted Number", ignoreCase = true) ||
                        belief.name.equals("Unknown", ignoreCase = true) ||
                        belief.name.equals("Unknown Caller", ignoreCase = true) ||
                        PhoneNumberNormalizer.isSameNumber(belief.name, phone)
                    ) {
                        Spacer(modifier = Modifier.height(8.dp))
                        // The banner appears when the believed name is blank, a placeholder or the
                        // number itself, as judged by PhoneNumberNormalizer.isSameNumber. Tapping
                        // it opens the same name-suggestion dialog as the pill below.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { isSuggestingName = true },
                            shape = AppShape.card,
                            color = Color(0xFFF0FDF4),
                            border = BorderStroke(1.dp, Color(0xFF86EFAC))
                        ) {
                            Text(
                                "Know who this is? Tap to suggest a name.",
                                modifier = Modifier.padding(12.dp),
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }

                    // This header introduces the row of action pills that follows.
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TronIcon(
                            Icons.Default.Search,
                            null,
                            Modifier.size(14.dp),
                            MaterialTheme.colorScheme.primary
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            "SHERLOCK DEEP LOOKUP OPTIONS",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.5.sp
                        )
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // The pills wrap onto new lines when they do not fit the width. The WhatsApp
                    // pills and the Save pill are added only when their conditions hold.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // This pill opens the suggestion dialog whatever the current name is,
                        // unlike the banner above, which appears only for missing names.
                        Surface(
                            modifier = Modifier.clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                isSuggestingName = true
                            },
                            shape = AppShape.pill,
                            color = Color(0xFF16A34A).copy(alpha = 0.15f),
                            border = BorderStroke(0.6.dp, Color(0xFF16A34A).copy(alpha = 0.5f))
                        ) {
                            Text(
                                "Suggest Name",
                                modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Surface(
                            modifier = Modifier.clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                browserTitle = "Google Search: $displayPhone"
                                // The query matches either the raw or the cleaned form of the
                                // number, each in quotes, and Uri.encode escapes it for the URL.
                                // Setting browserUrl opens the in-app browser and holds off the
                                // auto-close.
                                browserUrl = "https://www.google.com/search?q=" +
                                    Uri.encode("\"$phone\" OR \"$cleanPhone\"")
                            },
                            shape = AppShape.pill,
                            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.75f),
                            border = BorderStroke(0.6.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.5f))
                        ) {
                            Text(
                                "Google",
                                modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Surface(
                            modifier = Modifier.clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                // The search uses the believed name only when it is usable,
                                // otherwise the raw phone. The title falls back to the formatted
                                // phone only when the name is blank, so a name of "Unknown" still
                                // appears in the title while the query searches by number.
                                val query = if (belief.name.isNotBlank() &&
                                    !belief.name.equals("Unknown", ignoreCase = true) &&
                                    !belief.name.equals("Unlisted Number", ignoreCase = true)
                                ) {
                                    "site:linkedin.com/in \"${belief.name}\""
                                } else {
                                    "site:linkedin.com/in \"$phone\""
                                }
                                browserTitle = "LinkedIn Footprint: " + belief.name.ifBlank { displayPhone }
                                browserUrl = "https://www.google.com/search?q=" + Uri.encode(query)
                            },
                            shape = AppShape.pill,
                            color = Color(0xFF0A66C2).copy(alpha = 0.15f),
                            border = BorderStroke(0.6.dp, Color(0xFF0A66C2).copy(alpha = 0.5f))
                        ) {
                            Text(
                                "LinkedIn",
                                modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Surface(
                            modifier = Modifier.clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                browserTitle = "Data Breach Check: $displayPhone"
                                // Searches the raw phone together with leak, breach and spam
                                // keywords.
                                browserUrl = "https://www.google.com/search?q=" +
                                    Uri.encode("\"$phone\" leak OR breach OR spam database")
                            },
                            shape = AppShape.pill,
                            color = Color(0xFF9333EA).copy(alpha = 0.15f),
                            border = BorderStroke(0.6.dp, Color(0xFF9333EA).copy(alpha = 0.5f))
                        ) {
                            Text(
                                "Breach Check",
                                modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Surface(
                            modifier = Modifier.clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                // Opens the notes editor, which also keeps the auto-close timer
                                // from starting.
                                isEditingNotes = true
                            },
                            shape = AppShape.pill,
                            color = Color(0xFFFEF3C7),
                            border = BorderStroke(0.6.dp, Color(0xFFF59E0B).copy(alpha = 0.6f))
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                TronIcon(
                                    Icons.Default.Edit,
                                    "Investigator Note",
                                    Modifier.size(12.dp),
                                    Color(0xFFD97706)
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                // Shows the first 12 characters of the notes followed by an
                                // ellipsis. The ellipsis is added even when the notes are shorter
                                // than 12 characters.
                                Text(
                                    if (notes.isNotBlank()) {
                                        "\ud83d\udcdd Notes: ${notes.take(12)}\u2026"
                                    } else {
                                        "\ud83d\udcdd + Private Note"
                                    },
                                    color = Color(0xFFB45309),
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // Both messaging pills need a cleaned number of at least 7 characters; for
                        // example "12345" hides both of them.
                        val canOpenWhatsApp = cleanPhone.length >= 7
                        if (canOpenWhatsApp) {
                            Surface(
                                modifier = Modifier.clickable {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    // The launch is given the raw phone, not the cleaned one.
                                    WhatsAppCloudApiService.launchWhatsAppDirect(context, phone)
                                },
                                shape = AppShape.pill,
                                color = GreenLight.copy(alpha = 0.15f),
                                border = BorderStroke(0.6.dp, GreenLight.copy(alpha = 0.5f))
                            ) {
                                Text(
                                    "WhatsApp",
                                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        if (canOpenWhatsApp) {
                            Surface(
                                modifier = Modifier.clickable {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    // The business app is launched with the same raw phone as the
                                    // regular pill above.
                                    WhatsAppCloudApiService.launchWhatsAppBusinessDirect(context, phone)
                                },
                                shape = AppShape.pill,
                                color = BusinessTeal.copy(alpha = 0.15f),
                                border = BorderStroke(0.6.dp, BusinessTeal.copy(alpha = 0.5f))
                            ) {
                                Text(
                                    "WA Business",
                                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Surface(
                            modifier = Modifier.clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                // Builds a plain-text report with one field per line. Verified and
                                // spam are printed as true or false, and a blank location or notes
                                // still gets its line. The report goes through doCopy, so it gets
                                // the same notice and the same failure handling as the number
                                // copy.
                                doCopy(
                                    "WhoCaller Sherlock Report\nName: $displayName\nPhone: $phone" +
                                        "\nVerified: $isVerified\nSpam: $isSpam\nLocation: ${belief.location}" +
                                        "\nNotes: $notes",
                                    "Sherlock Report"
                                )
                            },
                            shape = AppShape.pill,
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
                            border = BorderStroke(0.6.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                        ) {
                            Text(
                                "Copy Report",
                                modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        if (onSave != null) {
                            Surface(
                                modifier = Modifier.clickable {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    // Marking interaction before calling onSave keeps the dialog
                                    // from auto-closing after it hands over the phone and the
                                    // shown name.
                                    hasInteracted = true
                                    onSave(phone, displayName)
                                },
                                shape = AppShape.pill,
                                color = Color(0xFFFEF3C7),
                                border = BorderStroke(0.6.dp, Color(0xFFF59E0B).copy(alpha = 0.6f))
                            ) {
                                Text(
                                    "Save",
                                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // These buttons pass the raw phone and take equal widths when both are
                        // present.
                        if (onSaveContact != null) {
                            Button(
                                onClick = { onSaveContact(phone) },
                                modifier = Modifier.weight(1f),
                                shape = AppShape.button,
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A))
                            ) {
                                Text("Save Contact")
                            }
                        }
                        // The suggestion button is hidden for numbers found as contacts by the
                        // check above, even when onSuggest is given.
                        if (!isSavedContact && onSuggest != null) {
                            OutlinedButton(
                                onClick = { onSuggest(phone, displayName) },
                                modifier = Modifier.weight(1f),
                                shape = AppShape.button
                            ) {
                                Text("Suggest Name")
                            }
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        consoleLabel = "Number lookup"
    )

    // The browser is composed alongside the alert dialog rather than inside it, and only while a
    // URL is set. Closing it clears the URL, which lets the auto-close condition pass again unless
    // something else still holds it.
    browserUrl?.let { url ->
        val title = browserTitle
        InternalBrowserDialog(
            url = url,
            title = title,
            onClose = { browserUrl = null }
        )
    }

    // Contact notes pop-up editor
    if (isEditingNotes) {
        // The editor is seeded from the loaded row, or from the passed name with empty notes when
        // nothing is loaded.
        val activeName = cloudCaller?.name ?: name
        val activeNotes = cloudCaller?.notes ?: ""
        // A saved note replaces the notes on the in-memory row so the card label updates at once.
        // While cloudCaller is null, the copy stays null and the card does not change.
        ContactNotesDialog(
            phone = phone,
            name = activeName,
            initialNotes = activeNotes,
            onDismiss = { isEditingNotes = false },
            onSave = { newNotes ->
                // Update in memory state so the dialog updates instantly
                cloudCaller = cloudCaller?.copy(notes = newNotes)
                onSaveNotes?.invoke(phone, newNotes)
                isEditingNotes = false
            }
        )
    }

    // Suggest or change name pop-up editor
    if (isSuggestingName) {
        val activeName = cloudCaller?.name ?: name
        // Placeholder names count as no name, so the editor starts with an empty field instead of
        // "Unlisted Number" or "Unknown".
        val isRawNumber = activeName.equals("Unlisted Number", ignoreCase = true) || activeName.equals("Unknown", ignoreCase = true)
        val initialName = if (isRawNumber) "" else activeName
        // On submit the dialog closes first, and then the name is stored on the IO dispatcher
        // within the dialog's scope.
        SuggestNameDialog(
            phone = phone,
            name = initialName,
            onDismiss = { isSuggestingName = false },
            onConfirm = { targetPhone, suggestedName ->
                isSuggestingName = false
                coroutineScope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            // Stores the suggested name for the target number through
                            // ContactEnricher.
                            ContactEnricher.rememberCallerNameForNumber(targetPhone, suggestedName)
                        }
                        // Only after the store succeeds is the new name put on the in-memory row
                        // and the notice shown. If the store throws, the failure is logged and the
                        // card keeps its old name.
                        cloudCaller = cloudCaller?.copy(name = suggestedName)
                        TronConsoleNotifier.notify(context, "Tip saved to your saved names list!")
                    } catch (e: Exception) {
                        SafeLog.w("CloudLookupResultDialog", "The suggestion could not be saved", e)
                    }
                }
            }
        )
    }
}

/*
 * Resolves a vault document request, opens the result once per attempt, and shows a resolving,
 * ready or unavailable card depending on the outcome. The state is keyed on the request and the
 * retry counter. The first effect clears the state and resolves the request. The second effect
 * reacts to a Ready outcome by opening the file a single time. The auto-dismiss signal and the
 * card body both read the same outcome and openFailed flags. The retry button increments the
 * counter, which restarts the whole sequence. The helpers at the bottom turn any exception during
 * opening into a logged warning.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid
import com.example.util.FileOpenerHelper
import com.example.util.SafeLog
import com.example.util.VaultDocumentOutcome
import com.example.util.VaultDocumentRequest
import com.example.util.VaultDocumentResolver

/**
 * Dialog shown for a vault document link.
 *
 * It walks three phases:
 *
 *   1. RESOLVING   – the document is being fetched.
 *   2. READY       – the document is opened once; the guest can open it again
 *                    or close the dialog.
 *   3. UNAVAILABLE – the resolver's message is shown with a retry, plus
 *                    "open in browser" when a fallback URL exists.
 */
@Composable
fun VaultDocumentLinkDialog(
    request: VaultDocumentRequest,
    onDismiss: () -> Unit,
) {
    // Captured once so that the resolver, the file opener and the browser intent all use the same
    // Context.
    val context = LocalContext.current
    // A null value means "resolving". Because it is keyed on the request, a new request starts
    // from null again.
    var outcome by remember(request) { mutableStateOf<VaultDocumentOutcome?>(null) }
    // Only ever incremented by the retry button. It serves purely as a key that restarts
    // resolution and resets the per-attempt flags.
    var retryCount by remember(request) { mutableIntStateOf(0) }
    // Keyed on retryCount so every attempt starts with a fresh false. This means each attempt gets
    // at most one automatic open.
    var hasOpened by remember(request, retryCount) { mutableStateOf(false) }
    // True only after an open attempt returned false or threw. It selects the ready message and
    // blocks the auto-dismiss trigger.
    var openFailed by remember(request, retryCount) { mutableStateOf(false) }
    // Computed once per request and may be null. It is used only by the unavailable branch and its
    // open-in-browser action.
    val browserUrl = remember(request) { VaultDocumentResolver.browserFallbackUrl(request) }

    // Resolve the document the moment the dialog opens, and again on every retry.
    LaunchedEffect(request, retryCount) {
        // Clearing the previous result first shows the resolving body during a retry. It also
        // stops a stale Ready outcome from an earlier attempt from triggering an open or the
        // auto-dismiss while the new resolve runs.
        outcome = null
        openFailed = false
        hasOpened = false
        // When resolve suspends and the request or retryCount changes meanwhile, the coroutine is
        // cancelled, so a superseded attempt never writes its result.
        outcome = VaultDocumentResolver.resolve(context, request)
    }

    // Once ready, open the document a single time for this attempt.
    LaunchedEffect(outcome) {
        // Both null and Unavailable leave here, so only a resolved document reaches the open call.
        val ready = outcome as? VaultDocumentOutcome.Ready ?: return@LaunchedEffect
        if (hasOpened) return@LaunchedEffect
        // Set before opening, so a failed open still counts as this attempt's one automatic open.
        // Further opens happen only through the "open again" button.
        hasOpened = true
        // Example: showDocument returns false, so openFailed becomes true. The ready body then
        // shows the no-app message, and the dismiss trigger is false, so the dialog stays open.
        openFailed = !showDocument(context, ready)
    }

    // Dismisses automatically after 2 s once the document is ready and was opened.
    val dismiss = rememberAutoDismissSignal(
        enabled = outcome is VaultDocumentOutcome.Ready && !openFailed,
        delayMillis = 2_000L,
        onDismiss = onDismiss,
    )

    // Back presses and outside taps go through the auto-dismiss lambda rather than straight to
    // onDismiss. Turning off the platform default width lets the scrim Box cover the whole window.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Full-screen translucent scrim behind the card.
        val scrim = MaterialTheme.colorScheme.scrim.copy(alpha = 0.45f)
        // System bar padding keeps the centred card clear of the status and navigation bars. The
        // scrim is drawn first, so it still fills the area underneath them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(scrim)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = AppTokens.Spacing.screenH, vertical = AppTokens.Spacing.lg),
            contentAlignment = Alignment.Center,
        ) {
            // On narrow screens the card fills the width left after the horizontal padding. On
            // wider screens it stops at 460 dp.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 460.dp)
                    .wrapContentHeight(),
                shape = AppShape.card,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                ),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(AppTokens.Spacing.lg),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Binding the outcome to a local value allows smart casts to Ready and
                    // Unavailable, which the delegated var itself does not allow.
                    when (val current = outcome) {
                        // Null covers both the first load and every retry, because the resolve
                        // effect resets the outcome to null first.
                        null -> ResolvingBody()
                        is VaultDocumentOutcome.Ready -> ReadyBody(
                            displayName = current.displayName,
                            openFailed = openFailed,
                            onOpenAgain = {
                                openFailed = !showDocument(context, current)
                            },
                            onDismiss = onDismiss,
                        )
                        is VaultDocumentOutcome.Unavailable -> UnavailableBody(
                            userMessage = current.message,
                            browserFallbackUrl = browserUrl,
                            onRetry = { retryCount += 1 },
                            onOpenInBrowser = { openInBrowser(context, browserUrl) },
                            onDismiss = onDismiss,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A static heading and progress line shown while the outcome is null. It has no buttons, so
 * leaving at this stage is possible only through the dialog's dismiss request.
 */
@Composable
private fun ResolvingBody() {
    Spacer(Modifier.height(AppTokens.Spacing.xs))
    // Draws the 56 dp tinted circle used as the header of every body.
    RoundIcon {
        RoundIconGlyph(Icons.Filled.Description)
    }
    Spacer(Modifier.height(AppTokens.Spacing.md))
    Text(
        "Your document",
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 18.sp.fluid(),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(AppTokens.Spacing.xs))
    Text(
        "Bringing your document down…",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp.fluid(),
        textAlign = TextAlign.Center,
    )
}

/**
 * A stateless body whose only changing parts are the display name and the openFailed message. Its
 * close button calls onDismiss directly, skipping the auto-dismiss lambda.
 */
@Composable
private fun ReadyBody(
    displayName: String,
    openFailed: Boolean,
    onOpenAgain: () -> Unit,
    onDismiss: () -> Unit,
) {
    RoundIcon {
        RoundIconGlyph(Icons.Filled.CheckCircle)
    }
    Spacer(Modifier.height(AppTokens.Spacing.md))
    Text(
        "Your document is ready",
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 18.sp.fluid(),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(AppTokens.Spacing.xs))
    Text(
        displayName,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp.fluid(),
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(AppTokens.Spacing.xs))
    // After a successful "open again" the parent sets openFailed to false, so this line switches
    // to the opened text without re-resolving.
    Text(
        if (openFailed) {
            "We couldn't find an app on this phone to open it just now."
        } else {
            "We've opened it for you."
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp.fluid(),
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(AppTokens.Spacing.lg))
    // Two buttons of equal weight share the row. Each keeps a minimum height of 48 dp for touch.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            onClick = onOpenAgain,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp),
            shape = AppShape.button,
        ) {
            Text("Open again")
        }
        Button(
            onClick = onDismiss,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp),
            shape = AppShape.button,
        ) {
            Text("Close")
        }
    }
}

/**
 * Shown when the resolver returns Unavailable together with its message. The retry action
 * increments the parent's retryCount, which resets the flags and runs resolve again.
 */
@Composable
private fun UnavailableBody(
    userMessage: String,
    browserFallbackUrl: String?,
    onRetry: () -> Unit,
    onOpenInBrowser: () -> Unit,
    onDismiss: () -> Unit,
) {
    RoundIcon {
        RoundIconGlyph(Icons.Filled.ErrorOutline)
    }
    Spacer(Modifier.height(AppTokens.Spacing.md))
    Text(
        "We couldn't open that yet",
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 18.sp.fluid(),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(AppTokens.Spacing.xs))
    Text(
        userMessage,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 14.sp.fluid(),
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(AppTokens.Spacing.sm))
    Text(
        "If someone sent you this link, ask them for a new one and we'll bring the document straight up.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp.fluid(),
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(AppTokens.Spacing.lg))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = onRetry,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp),
            shape = AppShape.button,
        ) {
            Text("Try again")
        }
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp),
            shape = AppShape.button,
        ) {
            Text("Close")
        }
    }
    // Uses the same null-or-blank test as openInBrowser, so the button appears only when clicking
    // it would actually launch an intent.
    if (!browserFallbackUrl.isNullOrBlank()) {
        Spacer(Modifier.height(AppTokens.Spacing.xs))
        TextButton(
            onClick = onOpenInBrowser,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            colors = ButtonDefaults.textButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant
            ),
        ) {
            Text("Open in browser")
        }
    }
}

/** The glyph inside [RoundIcon]. */
@Composable
private fun RoundIconGlyph(icon: androidx.compose.ui.graphics.vector.ImageVector) {
    androidx.compose.material3.Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(28.dp))
}

/**
 * The shared circular header container. Content is drawn centred over the 70% alpha
 * primaryContainer fill.
 */
@Composable
private fun RoundIcon(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/** Opens the resolved local document. Returns false if it could not be opened. */
private fun showDocument(context: Context, ready: VaultDocumentOutcome.Ready): Boolean {
    // The try block covers both the content URI lookup and the open call. Any exception from
    // either one becomes a false result.
    return try {
        // Converts the resolved local file into a URI through the helper before it is handed to
        // the opener.
        val opener = FileOpenerHelper.getUriForFile(context, ready.file)
        // The Boolean returned by openUri is the function's result, and the caller stores its
        // negation in openFailed.
        FileOpenerHelper.openUri(
            context = context,
            uri = opener,
            fileName = ready.displayName,
            mimeType = ready.mimeType,
        )
    } catch (e: Exception) {
        // The warning carries a fixed tag and the exception. No message reaches the user here
        // apart from what the false return causes.
        SafeLog.w(
            "VaultDocumentLinkDialog",
            "Something in this part did not work",
            e
        )
        // Returning false makes the ready body show the no-app message and keeps the dialog from
        // auto-dismissing.
        false
    }
}

/** Opens the fallback URL in a browser; blank URLs are ignored. */
private fun openInBrowser(context: Context, url: String?) {
    // Guards a direct call with a missing URL, even though the button is already hidden in that
    // case.
    if (url.isNullOrBlank()) return
    try {
        // Starts a plain ACTION_VIEW intent without a chooser. If no activity can handle it, the
        // exception is caught and logged, and the dialog stays as it is.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        SafeLog.w(
            "VaultDocumentLinkDialog",
            "Something in this part did not work",
            e
        )
    }
}

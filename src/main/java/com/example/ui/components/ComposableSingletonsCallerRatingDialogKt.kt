/*
 * Holds the fixed pieces of the rating dialog: a close icon, labels for choosing, taking and
 * removing a photo, a comment placeholder and a cancel label. Each is built once as a composable
 * lambda and kept in a singleton, so every composition reuses the same instance. Every lambda
 * follows the same path. It records source information, then checks the changed bits and the
 * composer to decide whether it may skip. If it runs, it opens a trace section when tracing is on,
 * emits its content and closes the trace. The three-argument lambdas receive a RowScope, while the
 * two-argument ones take only the composer and changed bits.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppTokens

/**
 * Nothing here holds mutable state. The values are created when the object is first accessed and
 * then shared. Each is keyed by the integer passed as its first argument, and that same integer is
 * reused as the key of its trace event.
 */
object `ComposableSingletons$CallerRatingDialogKt` {
    // Close icon
    internal val `lambda$1714552123` = composableLambdaInstance(1714552123, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C376@16271L11,377@16362L2,373@16091L300:CallerRatingDialog.kt#qonjpd")
        // The body is skipped only when the two low bits of changed equal 2 and the composer
        // reports skipping. With changed = 2, 2 and 3 gives 2, so a skipping pass jumps to the
        // group end. With changed = 3 the result is 3, so the icon is emitted again.
        if (!((changed and 3) == 2 && composer.skipping)) {
            // Tracing is checked first so the long name string is passed only while a trace is
            // active; the end call below uses the same check, which keeps start and end paired.
            if (isTraceInProgress()) {
                traceEventStart(1714552123, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$CallerRatingDialogKt.lambda\$1714552123.<anonymous> (CallerRatingDialog.kt:373)")
            }
            // The icon has no text beside it, so it carries the "Close" description for
            // accessibility; its size comes from the shared small icon token.
            TronIcon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                modifier = Modifier.size(AppTokens.Icon.sm),
                tone = MaterialTheme.colorScheme.onSurface,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            // Returning here means skipToGroupEnd below runs only when the body was not emitted.
            return@composableLambdaInstance
        }
        // Reached only when the body was skipped; it tells the composer to keep what it already
        // holds for this group.
        composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    // "Choose a photo" button content
    internal val `lambda$_1901304284` = composableLambdaInstance(-1901304284, false, { rowScope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer,
            "C456@20570L11,457@20667L2,453@20362L342,459@20737L39,462@20938L7,460@20809L290:CallerRatingDialog.kt#qonjpd")
        // With a RowScope argument the mask widens to 0x11 and the expected value becomes 16. With
        // changed = 0x10 the result is 16, so the body may skip; with changed = 0x11 it is 17, so
        // the content runs.
        if (!((changed and 0x11) == 16 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(-1901304284, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$CallerRatingDialogKt.lambda\$-1901304284.<anonymous> (CallerRatingDialog.kt:453)")
            }
            // The description is null because the "Choose a photo" text beside it already names
            // the action.
            TronIcon(
                imageVector = Icons.Default.PhotoLibrary,
                contentDescription = null,
                modifier = Modifier.size(AppTokens.Icon.sm),
                tone = MaterialTheme.colorScheme.primary,
            )
            // A fixed 8.dp gap separates the icon from the label.
            Spacer(modifier = Modifier.width(8.dp))
            // Allowing two lines lets the label wrap in a narrow button instead of stopping after
            // one line.
            Text(
                text = "Choose a photo",
                fontSize = AppTokens.Type.labelLg,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return@composableLambdaInstance
        }
        composer.skipToGroupEnd()
    }) as Function3<RowScope, Composer, Int, Unit>

    // "Take a photo" button content
    internal val `lambda$1492031643` = composableLambdaInstance(1492031643, false, { rowScope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer,
            "C481@21851L11,482@21948L2,478@21644L341,484@22018L39,487@22217L7,485@22090L288:CallerRatingDialog.kt#qonjpd")
        if (!((changed and 0x11) == 16 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(1492031643, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$CallerRatingDialogKt.lambda\$1492031643.<anonymous> (CallerRatingDialog.kt:478)")
            }
            // Same layout as the gallery content: null description, primary tint, 8.dp gap and a
            // two-line label. Only the camera icon and the text differ, so a layout change to one
            // usually belongs in both.
            TronIcon(
                imageVector = Icons.Default.PhotoCamera,
                contentDescription = null,
                modifier = Modifier.size(AppTokens.Icon.sm),
                tone = MaterialTheme.colorScheme.primary,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Take a photo",
                fontSize = AppTokens.Type.labelLg,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return@composableLambdaInstance
        }
        composer.skipToGroupEnd()
    }) as Function3<RowScope, Composer, Int, Unit>

    // "Remove photo" button content
    internal val `lambda$_1276607862` = composableLambdaInstance(-1276607862, false, { rowScope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C504@23084L7,506@23229L11,502@22949L346:CallerRatingDialog.kt#qonjpd")
        if (!((changed and 0x11) == 16 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(-1276607862, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$CallerRatingDialogKt.lambda\$-1276607862.<anonymous> (CallerRatingDialog.kt:502)")
            }
            // Unlike the two photo contents, this label has no icon and is tinted onSurfaceVariant
            // rather than taking the default text colour.
            Text(
                text = "Remove photo",
                fontSize = AppTokens.Type.labelLg,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return@composableLambdaInstance
        }
        composer.skipToGroupEnd()
    }) as Function3<RowScope, Composer, Int, Unit>

    // Comment field placeholder
    internal val `lambda$1579731203` = composableLambdaInstance(1579731203, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C872@45861L7,873@45920L11,870@45729L264:CallerRatingDialog.kt#qonjpd")
        // Uses the same two-bit skip rule as the close icon, because this lambda takes only the
        // composer and the changed bits.
        if (!((changed and 3) == 2 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(1579731203, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$CallerRatingDialogKt.lambda\$1579731203.<anonymous> (CallerRatingDialog.kt:870)")
            }
            // copy sets alpha to 0.7f outright rather than scaling the colour's own alpha, so the
            // hint is always drawn at 70% opacity of onSurfaceVariant's hue.
            Text(
                text = "Write a brief verified comment...",
                fontSize = AppTokens.Type.labelLg,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return@composableLambdaInstance
        }
        composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    // "Cancel" button content
    internal val `lambda$1230216813` = composableLambdaInstance(1230216813, false, { rowScope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C899@47034L7,899@46993L83:CallerRatingDialog.kt#qonjpd")
        // The content runs whenever bit 0 of changed is set; otherwise an unchanged, skipping pass
        // leaves the "Cancel" label as it was.
        if (!((changed and 0x11) == 16 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(1230216813, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$CallerRatingDialogKt.lambda\$1230216813.<anonymous> (CallerRatingDialog.kt:899)")
            }
            // No colour is passed, so the label takes the content colour provided by whatever
            // encloses it.
            Text(
                text = "Cancel",
                fontSize = AppTokens.Type.labelLg,
                fontWeight = FontWeight.SemiBold,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return@composableLambdaInstance
        }
        composer.skipToGroupEnd()
    }) as Function3<RowScope, Composer, Int, Unit>
}

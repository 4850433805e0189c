/*
 * Supplies the fixed icons and button labels of the mini-game screen: close, restart, next level
 * and try again. Each is built once as a composable lambda and kept in a singleton. Every lambda
 * records source information and skips its content when the changed bits and the composer allow
 * it. Otherwise it emits an icon or a bold label between trace start and end calls, which run only
 * while tracing is active.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight

/**
 * Values are created on first access and then shared. Each is keyed by the integer passed first,
 * which is also the key reported to the tracer.
 */
object `ComposableSingletons$CandyCrushMiniGameKt` {
    // Close icon
    internal val `lambda$_1838784259` = composableLambdaInstance(-1838784259, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C365@14387L11,362@14219L211:CandyCrushMiniGame.kt#qonjpd")
        // With changed = 2, 2 and 3 gives 2, so a skipping composer jumps to the group end. With
        // changed = 3 the result is 3, and the icon is emitted again.
        if (!((changed and 3) == 2 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(-1838784259, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$CandyCrushMiniGameKt.lambda\$-1838784259.<anonymous> (CandyCrushMiniGame.kt:362)")
            }
            // The icon and description are passed by position. No modifier is given, so the size
            // is whatever TronIcon applies without one, unlike the rating dialog, which passes the
            // small icon token.
            TronIcon(
                Icons.Default.Close,
                "Close",
                tone = MaterialTheme.colorScheme.onSurface,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return@composableLambdaInstance
        }
        composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    // Restart icon
    internal val `lambda$_2005376360` = composableLambdaInstance(-2005376360, false) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C419@16817L11,416@16633L231:CandyCrushMiniGame.kt#qonjpd")
        if (!((changed and 3) == 2 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(-2005376360, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$CandyCrushMiniGameKt.lambda\$-2005376360.<anonymous> (CandyCrushMiniGame.kt:416)")
            }
            // Restart carries its own description because, like the close icon, it has no text
            // beside it.
            TronIcon(
                Icons.Default.Refresh,
                "Restart",
                tone = MaterialTheme.colorScheme.onSurface,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return@composableLambdaInstance
        }
        composer.skipToGroupEnd()
    } as Function2<Composer, Int, Unit>

    // "Next Level" button content
    internal val `lambda$_1448796192` = composableLambdaInstance(-1448796192, false, { rowScope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C605@25679L50:CandyCrushMiniGame.kt#qonjpd")
        // The RowScope parameter changes the checked bits to 0x11. With changed = 0x10 the mask
        // gives 16 and the body may skip; with 0x11 it gives 17 and the content always runs.
        if (!((changed and 0x11) == 16 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(-1448796192, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$CandyCrushMiniGameKt.lambda\$-1448796192.<anonymous> (CandyCrushMiniGame.kt:605)")
            }
            // The arrow is part of the string literal, so changing the label means editing this
            // text. Only the weight is set, which leaves size and colour to the surrounding text
            // style.
            Text("Next Level ➔", fontWeight = FontWeight.Bold)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return@composableLambdaInstance
        }
        composer.skipToGroupEnd()
    }) as Function3<RowScope, Composer, Int, Unit>

    // "Try Again" button content
    internal val `lambda$1102211753` = composableLambdaInstance(1102211753, false, { rowScope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C614@26267L47:CandyCrushMiniGame.kt#qonjpd")
        // Follows the same rule as the Next Level content.
        if (!((changed and 0x11) == 16 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(1102211753, changed, -1,
                    "com.example.ui.components.ComposableSingletons\$CandyCrushMiniGameKt.lambda\$1102211753.<anonymous> (CandyCrushMiniGame.kt:614)")
            }
            // Bold weight matches the Next Level label, so the two result buttons look the same.
            Text("Try Again", fontWeight = FontWeight.Bold)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return@composableLambdaInstance
        }
        // Reached only on the skipped path, because the emitting path returns before it.
        composer.skipToGroupEnd()
    }) as Function3<RowScope, Composer, Int, Unit>
}

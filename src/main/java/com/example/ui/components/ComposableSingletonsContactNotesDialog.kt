/*
 * Holds the fixed UI pieces of a contact-notes dialog and a notes search field: close, search,
 * edit, copy, call and delete icons, hint texts and button labels. Each piece is a composable
 * lambda stored once in a singleton, and a matching getter hands out that same stored instance.
 * None of the lambdas capture outside state, so one shared instance serves every caller. Theme
 * colours are still read from MaterialTheme each time a lambda composes. The getters have no side
 * effects and can be called in any order.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AppTokens
import com.example.ui.theme.DangerLight
import com.example.ui.theme.GreenLight

/**
 * Because this is an object, each lambda below is created once and then reused. A composable that
 * takes one as a slot argument therefore gets the identical instance every time and can treat that
 * argument as unchanged across recompositions.
 */
internal object ComposableSingletonsContactNotesDialog {

    /**
     * The onSurfaceVariant tint is looked up when the lambda composes, not when it is stored, so a
     * theme switch still recolours this shared instance.
     */
    private val lambda_170875208: @Composable () -> Unit = { TronIcon(Icons.Default.Close, "Close", tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    private val lambda_1995846640: @Composable () -> Unit = { Text(text = "Add important details, reminders, or notes about this caller...", fontSize = 13.sp, color = MaterialTheme.colorScheme.outline) }

    /**
     * The RowScope receiver means this content runs inside a Row, so the 4.dp Spacer width is a
     * horizontal gap between the 13.dp icon and the label. Both use the primary colour.
     */
    private val lambda_843862704: @Composable RowScope.() -> Unit = { TronIcon(Icons.Default.Tune, "Manage", modifier = Modifier.size(13.dp), tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(4.dp)); Text(text = "Manage", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary) }

    /**
     * Icon and label both take DangerLight. The Cancel label below sets no colour, so it takes the
     * default content colour of the container it is placed in.
     */
    private val lambda_1727104763: @Composable RowScope.() -> Unit = { TronIcon(Icons.Default.DeleteOutline, "Clear", modifier = Modifier.size(16.dp), tint = DangerLight); Spacer(Modifier.width(4.dp)); Text(text = "Clear Note", fontSize = AppTokens.Type.labelMd, color = DangerLight) }

    private val lambda_503601155: @Composable RowScope.() -> Unit = { Text(text = "Cancel", fontSize = AppTokens.Type.labelMd) }

    /**
     * contentDescription is null because the "Save Note" label beside it already names the action,
     * so screen readers announce it only once. Icon size 15 and gap 5 differ slightly from the
     * Clear Note row's 16 and 4.
     */
    private val lambda_805050369: @Composable RowScope.() -> Unit = { TronIcon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(15.dp)); Spacer(Modifier.width(5.dp)); Text(text = "Save Note", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold) }

    private val lambda_1955121496: @Composable () -> Unit = { TronIcon(Icons.Default.Close, "Close") }

    private val lambda_1205639200: @Composable () -> Unit = { Text(text = "Search notes, numbers, or names...", fontSize = 13.sp) }

    private val lambda_1347104255: @Composable () -> Unit = { TronIcon(Icons.Default.Search, "Search", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    private val lambda_1130938662: @Composable () -> Unit = { TronIcon(Icons.Default.Close, "Clear", modifier = Modifier.size(16.dp)) }

    /**
     * The tint is a fixed ARGB literal, not a theme colour, so this icon keeps the same colour in
     * every theme.
     */
    private val lambda_1167098926: @Composable () -> Unit = { TronIcon(Icons.Default.Edit, "Edit Note", modifier = Modifier.size(16.dp), tint = Color(0xFFD97706)) }

    private val lambda_2058248379: @Composable () -> Unit = { TronIcon(Icons.Default.ContentCopy, "Copy Note", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    private val lambda_725849958: @Composable () -> Unit = { TronIcon(Icons.Default.Call, "Call", modifier = Modifier.size(16.dp), tint = GreenLight) }

    private val lambda_2007949207: @Composable RowScope.() -> Unit = { Text(text = "Close", fontSize = 13.sp, fontWeight = FontWeight.Bold) }

    private val lambda_1887387349: @Composable () -> Unit = { TronIcon(Icons.Default.Close, "Close", tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    private val lambda_1262422334: @Composable () -> Unit = { Text(text = "e.g. 📦 Dispatched", fontSize = 12.sp) }

    private val lambda_1245236043: @Composable RowScope.() -> Unit = { Text(text = "Add", fontSize = 12.sp, fontWeight = FontWeight.Bold) }

    private val lambda_2134472753: @Composable () -> Unit = { TronIcon(Icons.Default.DeleteOutline, "Delete", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error) }

    private val lambda_84781606: @Composable RowScope.() -> Unit = { Text(text = "Done", fontSize = 13.sp, fontWeight = FontWeight.Bold) }

    /**
     * Each getter returns the stored val rather than building a new lambda, so repeated calls give
     * the same reference. Getters typed with RowScope can only be passed where a RowScope content
     * slot is expected.
     */
    fun `getLambda$_170875208$app`(): @Composable () -> Unit = lambda_170875208

    fun `getLambda$1995846640$app`(): @Composable () -> Unit = lambda_1995846640

    fun `getLambda$_843862704$app`(): @Composable RowScope.() -> Unit = lambda_843862704

    fun `getLambda$_1727104763$app`(): @Composable RowScope.() -> Unit = lambda_1727104763

    fun `getLambda$503601155$app`(): @Composable RowScope.() -> Unit = lambda_503601155

    fun `getLambda$805050369$app`(): @Composable RowScope.() -> Unit = lambda_805050369

    fun `getLambda$_1955121496$app`(): @Composable () -> Unit = lambda_1955121496

    fun `getLambda$_1205639200$app`(): @Composable () -> Unit = lambda_1205639200

    fun `getLambda$1347104255$app`(): @Composable () -> Unit = lambda_1347104255

    fun `getLambda$1130938662$app`(): @Composable () -> Unit = lambda_1130938662

    fun `getLambda$_1167098926$app`(): @Composable () -> Unit = lambda_1167098926

    fun `getLambda$2058248379$app`(): @Composable () -> Unit = lambda_2058248379

    fun `getLambda$_725849958$app`(): @Composable () -> Unit = lambda_725849958

    fun `getLambda$2007949207$app`(): @Composable RowScope.() -> Unit = lambda_2007949207

    fun `getLambda$_1887387349$app`(): @Composable () -> Unit = lambda_1887387349

    fun `getLambda$1262422334$app`(): @Composable () -> Unit = lambda_1262422334

    fun `getLambda$_1245236043$app`(): @Composable RowScope.() -> Unit = lambda_1245236043

    fun `getLambda$2134472753$app`(): @Composable () -> Unit = lambda_2134472753

    /**
     * To add a new piece, add both a private val above and a getter here with the same function
     * type, so callers keep receiving the single stored instance.
     */
    fun `getLambda$_84781606$app`(): @Composable RowScope.() -> Unit = lambda_84781606
}

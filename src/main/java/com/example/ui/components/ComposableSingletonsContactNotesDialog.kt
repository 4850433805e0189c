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
    private val notesCloseIcon: @Composable () -> Unit = { TronIcon(Icons.Default.Close, "Close", tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    private val notesPlaceholder: @Composable () -> Unit = { Text(text = "Add important details, reminders, or notes about this caller...", fontSize = 13.sp, color = MaterialTheme.colorScheme.outline) }

    /**
     * The RowScope receiver means this content runs inside a Row, so the 4.dp Spacer width is a
     * horizontal gap between the 13.dp icon and the label. Both use the primary colour.
     */
    private val manageRow: @Composable RowScope.() -> Unit = { TronIcon(Icons.Default.Tune, "Manage", modifier = Modifier.size(13.dp), tint = MaterialTheme.colorScheme.primary); Spacer(Modifier.width(4.dp)); Text(text = "Manage", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary) }

    /**
     * Icon and label both take DangerLight. The Cancel label below sets no colour, so it takes the
     * default content colour of the container it is placed in.
     */
    private val clearNoteRow: @Composable RowScope.() -> Unit = { TronIcon(Icons.Default.DeleteOutline, "Clear", modifier = Modifier.size(16.dp), tint = DangerLight); Spacer(Modifier.width(4.dp)); Text(text = "Clear Note", fontSize = AppTokens.Type.labelMd, color = DangerLight) }

    private val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel", fontSize = AppTokens.Type.labelMd) }

    /**
     * contentDescription is null because the "Save Note" label beside it already names the action,
     * so screen readers announce it only once. Icon size 15 and gap 5 differ slightly from the
     * Clear Note row's 16 and 4.
     */
    private val saveNoteRow: @Composable RowScope.() -> Unit = { TronIcon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(15.dp)); Spacer(Modifier.width(5.dp)); Text(text = "Save Note", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold) }

    private val searchCloseIcon: @Composable () -> Unit = { TronIcon(Icons.Default.Close, "Close") }

    private val searchNotesPlaceholder: @Composable () -> Unit = { Text(text = "Search notes, numbers, or names...", fontSize = 13.sp) }

    private val searchIcon: @Composable () -> Unit = { TronIcon(Icons.Default.Search, "Search", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    private val clearSearchIcon: @Composable () -> Unit = { TronIcon(Icons.Default.Close, "Clear", modifier = Modifier.size(16.dp)) }

    /**
     * The tint is a fixed ARGB literal, not a theme colour, so this icon keeps the same colour in
     * every theme.
     */
    private val editNoteIcon: @Composable () -> Unit = { TronIcon(Icons.Default.Edit, "Edit Note", modifier = Modifier.size(16.dp), tint = Color(0xFFD97706)) }

    private val copyNoteIcon: @Composable () -> Unit = { TronIcon(Icons.Default.ContentCopy, "Copy Note", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    private val callIcon: @Composable () -> Unit = { TronIcon(Icons.Default.Call, "Call", modifier = Modifier.size(16.dp), tint = GreenLight) }

    private val closeLabel: @Composable RowScope.() -> Unit = { Text(text = "Close", fontSize = 13.sp, fontWeight = FontWeight.Bold) }

    private val manageCloseIcon: @Composable () -> Unit = { TronIcon(Icons.Default.Close, "Close", tint = MaterialTheme.colorScheme.onSurfaceVariant) }

    private val dispatchedExamplePlaceholder: @Composable () -> Unit = { Text(text = "e.g. 📦 Dispatched", fontSize = 12.sp) }

    private val addLabel: @Composable RowScope.() -> Unit = { Text(text = "Add", fontSize = 12.sp, fontWeight = FontWeight.Bold) }

    private val deleteIcon: @Composable () -> Unit = { TronIcon(Icons.Default.DeleteOutline, "Delete", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error) }

    private val doneLabel: @Composable RowScope.() -> Unit = { Text(text = "Done", fontSize = 13.sp, fontWeight = FontWeight.Bold) }

    /**
     * Each getter returns the stored val rather than building a new lambda, so repeated calls give
     * the same reference. Getters typed with RowScope can only be passed where a RowScope content
     * slot is expected.
     */
    fun getNotesCloseIcon(): @Composable () -> Unit = notesCloseIcon

    fun getNotesPlaceholder(): @Composable () -> Unit = notesPlaceholder

    fun getManageRow(): @Composable RowScope.() -> Unit = manageRow

    fun getClearNoteRow(): @Composable RowScope.() -> Unit = clearNoteRow

    fun getCancelLabel(): @Composable RowScope.() -> Unit = cancelLabel

    fun getSaveNoteRow(): @Composable RowScope.() -> Unit = saveNoteRow

    fun getSearchCloseIcon(): @Composable () -> Unit = searchCloseIcon

    fun getSearchNotesPlaceholder(): @Composable () -> Unit = searchNotesPlaceholder

    fun getSearchIcon(): @Composable () -> Unit = searchIcon

    fun getClearSearchIcon(): @Composable () -> Unit = clearSearchIcon

    fun getEditNoteIcon(): @Composable () -> Unit = editNoteIcon

    fun getCopyNoteIcon(): @Composable () -> Unit = copyNoteIcon

    fun getCallIcon(): @Composable () -> Unit = callIcon

    fun getCloseLabel(): @Composable RowScope.() -> Unit = closeLabel

    fun getManageCloseIcon(): @Composable () -> Unit = manageCloseIcon

    fun getDispatchedExamplePlaceholder(): @Composable () -> Unit = dispatchedExamplePlaceholder

    fun getAddLabel(): @Composable RowScope.() -> Unit = addLabel

    fun getDeleteIcon(): @Composable () -> Unit = deleteIcon

    /**
     * To add a new piece, add both a private val above and a getter here with the same function
     * type, so callers keep receiving the single stored instance.
     */
    fun getDoneLabel(): @Composable RowScope.() -> Unit = doneLabel
}

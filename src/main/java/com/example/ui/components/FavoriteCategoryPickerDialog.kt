/*
 * Shows a dialog for picking or creating a favourite category for one phone number, plus helpers
 * that store such a choice and parse category colours. Inside the dialog, a tapped row or a
 * committed add first records its choice in pendingAnswer and then calls the shared dismiss
 * lambda. That lambda turns the choice into the result via
 * FavoriteCategoryLogic.answerForDismissal, reports it through onResult and clears the dialog
 * state. The Cancel button, back press and outside tap reach the same lambda with no recorded
 * choice. writeFavoriteCategory is a separate suspend function that the dialog does not call; it
 * writes the preference override first and the caller row second.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.SafeLog

import kotlinx.coroutines.delay

/**
 * The favourite category picker: a dialog with the full category list, each row carrying a
 * colour dot, emoji and the category name, plus a row for adding a new category.
 *
 * [onResult] receives the outcome whenever the dialog closes; [onCategoryAdded] additionally
 * receives a name created through the add row, on the same tap.
 */
@Composable
fun FavoriteCategoryPickerDialog(
    /** Number the dialog is for; shown in the prompt when [displayName] is blank. */
    phone: String,
    /** Label shown in the dialog prompt: the caller's name when known, else the number. */
    displayName: String,
    /** Current favourite assignment, ticked in the list. */
    currentCategory: String,
    categories: List<String>,
    categoryColors: Map<String, String> = emptyMap(),
    fallbackCategory: String = "Others",
    /**
     * The outcome when the dialog closes, as given by [FavoriteCategoryLogic.answerForDismissal]
     * from the answer picked in the dialog (if any) and [fallbackCategory].
     */
    onResult: (String?) -> Unit,
    /**
     * A category created inside the add row, fired before its [onResult] on the same tap so
     * the screen can insert it into its own category set right away.
     */
    onCategoryAdded: (String) -> Unit = {},
) {
    // Read once per composition; it chooses between Tron shapes and hud label styles and the
    // default card shape and Material typography for every row below.
    val tron = WhoCallerThemeStyle.isTron()

    // Dialog-local state, reset whenever the dialog is shown for another number.
    var isAddingCategory by remember(phone) { mutableStateOf(false) }
    var newCategoryText by remember(phone) { mutableStateOf("") }
    // Holds a choice between the tap that makes it and the dismiss call that reports it, and null
    // means no choice. dismiss reads it before clearing it, so a handler must assign it before
    // calling dismiss, as the row and Add handlers do.
    var pendingAnswer by remember(phone) { mutableStateOf<String?>(null) }

    // One dismissal path for the visible button, the outside tap and the back press: every
    // way out of the dialog goes through the same resetting callback. Only a tapped row or a
    // committed add sets [pendingAnswer] before the shared exit, so the outside-tap/back-press
    // path (which never sets an answer) is resolved as a plain dismissal.
    val dismiss: () -> Unit = {
        isAddingCategory = false
        newCategoryText = ""
        onResult(FavoriteCategoryLogic.answerForDismissal(pendingAnswer, fallbackCategory))
        pendingAnswer = null
    }
    // Blank or whitespace-only names fall back to the trimmed number, e.g. displayName "  " with
    // phone " 0123 " gives the label "0123".
    val label = displayName.trim().ifBlank { phone.trim() }

    // confirmButton is empty: a tapped row or a pressed Add already confirms and closes the
    // dialog, so the only button is Cancel, wired to the same dismiss as onDismissRequest.
    TronConsoleAlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = dismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Assign Favorite Category") },
        text = {
            Column(modifier = Modifier.widthIn(max = 420.dp)) {
                Text(
                    text = "Choose the category for $label:",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(10.dp))

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 264.dp) // Only the list scrolls; the add row stays reachable.
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Rows follow the order of categories as given, and an empty list shows only
                    // the prompt and the add row. Matching ignores case, so currentCategory "work"
                    // ticks a row named "Work".
                    categories.forEach { category ->
                        val selected = category.equals(currentCategory, ignoreCase = true)
                        // The colour string comes from resolveCategoryColor. A missing entry and
                        // an unparseable string both end as null, and the dot then draws in
                        // onSurfaceVariant at 35% alpha.
                        val dotColor = FavoriteCategoryLogic.resolveCategoryColor(category, categoryColors)
                            ?.let { parseCategoryHex(it) }
                        val rowShape =
                            if (tron) TronCutShape(10.dp) else AppShape.card
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .heightIn(min = 48.dp)
                                .clickable {
                                    // This assignment must come before dismiss, which passes the
                                    // current value to onResult and then clears it; swapping the
                                    // two lines would report no choice. answerFor returns a
                                    // nullable value, and a null here is reported exactly like a
                                    // dismissal with no pick.
                                    pendingAnswer = FavoriteCategoryLogic.answerFor(category)
                                    dismiss()
                                },
                            shape = rowShape,
                            color = WhoCallerThemeStyle.filterChipContainer(selected),
                            border = WhoCallerThemeStyle.filterChipBorder(selected),
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A fixed 12 dp circle, so names line up whether or not a colour
                                // was resolved.
                                Box(
                                    modifier = Modifier
                                        .size(12.dp)
                                        .clip(CircleShape)
                                        .background(
                                            dotColor
                                                ?: MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f),
                                        ),
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    text = FavoriteCategoryLogic.emojiFor(category),
                                    fontSize = 16.sp,
                                )
                                Spacer(Modifier.width(10.dp))
                                // weight(1f) gives the name the remaining width and pushes the
                                // tick to the right edge. In Tron style the bold weight for the
                                // selected row is not applied, so selection shows only through
                                // container, border, content colour and tick.
                                Text(
                                    text = category,
                                    style = if (tron) {
                                        TronType.hudLabel.copy(fontSize = 12.sp)
                                    } else {
                                        MaterialTheme.typography.bodyMedium
                                            .copy(fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
                                    },
                                    color = WhoCallerThemeStyle.filterChipContent(selected),
                                    modifier = Modifier.weight(1f),
                                )
                                if (selected) {
                                    TronIcon(
                                        imageVector = Icons.Default.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = WhoCallerThemeStyle.filterChipContent(true),
                                    )
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))

                // isAddingCategory is set only by the chip in the else branch and cleared by the
                // inner Cancel or by dismiss.
                if (isAddingCategory) {
                    // Add-category row: text field first, then Cancel + Add.
                    OutlinedTextField(
                        value = newCategoryText,
                        onValueChange = { newCategoryText = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = {
                            Text(
                                text = "New category",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This Cancel only closes the add row and clears its text; the dialog
                        // stays open and onResult is not called.
                        TextButton(onClick = {
                            isAddingCategory = false
                            newCategoryText = ""
                        }) {
                            Text("Cancel")
                        }
                        Spacer(Modifier.width(8.dp))
                        // Add is disabled while the text is blank, and the click trims the text
                        // before passing it to answerFor, so "  Gym  " becomes "Gym". When
                        // answerFor returns null nothing happens, and the dialog stays open with
                        // the text intact.
                        TextButton(
                            onClick = {
                                FavoriteCategoryLogic.answerFor(newCategoryText.trim())
                                    ?.let { newName ->
                                        // A committed add is an assignment AND a category event:
                                        // both reach the screen in the same tap.
                                        onCategoryAdded(newName)
                                        // pendingAnswer must be set before dismiss, because
                                        // dismiss reads it for onResult and then clears it.
                                        // Without this line the screen would get the new category
                                        // through onCategoryAdded but no assignment.
                                        pendingAnswer = newName
                                        dismiss()
                                    }
                            },
                            enabled = newCategoryText.isNotBlank(),
                        ) {
                            Text("Add")
                        }
                    }
                } else {
                    // Styled as a filter-chip row.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable { isAddingCategory = true },
                        shape = if (tron) TronCutShape(10.dp) else AppShape.card,
                        color = WhoCallerThemeStyle.filterChipContainer(false),
                        border = WhoCallerThemeStyle.filterChipBorder(false),
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TronIcon(
                                imageVector = Icons.Default.Add,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = WhoCallerThemeStyle.filterChipContent(false),
                            )
                            Spacer(Modifier.width(10.dp))
                            // The Tron branch upper-cases the label and uses the hud label style.
                            // Both texts carry a leading plus beside the plus icon.
                            if (tron) {
                                Text(
                                    text = "+ ADD NEW CATEGORY",
                                    style = TronType.hudLabel.copy(fontSize = 12.sp),
                                    color = WhoCallerThemeStyle.filterChipContent(false),
                                )
                            } else {
                                Text(
                                    text = "+ Add New Category",
                                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                                    color = WhoCallerThemeStyle.filterChipContent(false),
                                )
                            }
                        }
                    }
                }
            }
        },
        consoleLabel = "ASSIGN FAVORITE CATEGORY",
    )
}

/**
 * Stores [category] as the favourite category of [phone]. Two writes, in this order:
 *  • the preference override keyed by the filing key of the number;
 *  • then, when a caller row exists by exact number (looked up up to four times with a
 *    growing delay), the row's category, via the flag-preserving update.
 *
 * Blank categories or numbers without a filing key write nothing.
 */
suspend fun writeFavoriteCategory(
    prefs: UserPreferencesRepository,
    db: WhoCallerDatabase,
    phone: String,
    category: String,
) {
    // Only the category is trimmed; phone goes unchanged both to filingKey and to the exact-number
    // lookup below.
    val trimmed = category.trim()
    val key = FavoriteCategoryLogic.filingKey(phone)
    if (trimmed.isBlank() || key.isBlank()) return
    // This write is not wrapped in try, so if it throws, the exception leaves the function and the
    // caller row is never touched.
    prefs.setFavoriteCategory(key, trimmed)
    // row is a var changed inside the repeat lambda, so Kotlin cannot smart-cast it, and the
    // update below uses row!!.
    var row: CallerEntity? = null
    // A miss waits (attempt + 1) × 120 ms, i.e. 120, 240, 360 and 480 ms after attempts 0 to 3, so
    // a number with no row returns after about 1.2 s of delay in total. A read that throws is
    // logged and counted as a miss, so it is retried too.
    repeat(4) { attempt ->
        row = try {
            db.callerDao().getCallerByPhone(phone)
        } catch (e: Exception) {
            SafeLog.w("FavoriteCategoryPicker", "The caller row could not be read", e)
            null
        }
        if (row != null) {
            try {
                // Every field except category is copied from the row just read. The update
                // therefore changes only the category, while name, contact flag, notes and
                // verification stay as stored.
                db.callerDao().updateCallerDetailsPreservingFlags(
                    phone = row!!.phone,
                    name = row!!.name,
                    isContact = row!!.isContact,
                    tag = trimmed,
                    notes = row!!.notes,
                    isVerified = row!!.isVerified,
                )
            } catch (e: Exception) {
                // A failed update is logged and not retried, and the preference written above
                // stays in place.
                SafeLog.w("FavoriteCategoryPicker", "The category could not be written on the caller row", e)
            }
            // Returns after the first found row whether or not the update succeeded, so at most
            // one update is attempted.
            return
        }
        delay((attempt + 1) * 120L)
    }
}

/** Parse a hex colour string into a [Color] for the dot, or null on bad input. */
private fun parseCategoryHex(hex: String): Color? = try {
    // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and returns an ARGB int; for
    // example, "#FF0000" becomes opaque red, since six-digit forms get full alpha.
    Color(android.graphics.Color.parseColor(hex))
} catch (_: Exception) {
    // Unknown or malformed strings make parseColor throw and end here, so the row falls back to
    // the default dot colour.
    null
}

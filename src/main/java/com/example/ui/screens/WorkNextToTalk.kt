/*
 * Turns the contact list and call log into a ranked list of people to call next. Contact phones
 * become canonical keys, the log is cut to calls on those keys, WorkNextToTalkEngine ranks
 * candidates, and repeats by key are dropped before rendering. Each candidate becomes a card whose
 * text comes from the pure helpers at the bottom, and its Call button hands the phone and name
 * back through onCall. Each remember stage recomputes only when its own input changes, and an
 * empty-state card replaces the list when no one remains.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.data.model.CallLogEntity
import com.example.data.model.ContactKeyRules
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.NextToTalkCandidate
import com.example.util.WorkNextToTalkEngine
import java.util.Locale

/**
 * Lists the people from [contacts] who should be called next, as ranked by
 * [WorkNextToTalkEngine] from their calls. Each card shows who, the stage of
 * work, the quotation and why.
 */
@Composable
fun WorkNextToTalk(
    contacts: List<BusinessContactEntity>,
    callLogs: List<CallLogEntity>,
    onCall: (phone: String, name: String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Turning phones into a set of canonical keys makes the membership test below a hash lookup,
    // and contacts that share a number collapse into one key.
    val phoneKeys = remember(contacts) { contacts.map { samePersonKey(it.phone) }.toSet() }
    // Only calls with the listed contacts count.
    val matchedLogs = remember(callLogs, phoneKeys) {
        // With no contact keys no call can match, so the log is not scanned at all.
        if (phoneKeys.isEmpty()) emptyList()
        else callLogs.filter { samePersonKey(it.phone) in phoneKeys }
    }
    // The engine sees every contact but only the matched calls; its order becomes the display
    // order, because distinctPeople keeps the first occurrence of each person.
    val candidates = remember(contacts, matchedLogs) {
        WorkNextToTalkEngine.candidates(contacts, matchedLogs)
    }
    // A person can appear twice if two rows share a number; show them once.
    val people = remember(candidates) { distinctPeople(candidates) }

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 8.dp)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                "Who to talk next",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTokens.Type.titleLg,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                "The people whose work is still open, and who has waited longest",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppTokens.Type.labelMd
            )
        }
        Spacer(Modifier.height(10.dp))

        if (people.isEmpty()) {
            WorkNextToTalkEmptyState()
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // LazyColumn throws when two items share a key, so this relies on distinctPeople
                // having already left exactly one candidate per non-blank key.
                items(people, key = { samePersonKey(it.phone) }) { c ->
                    WorkNextToTalkCard(c, onCall)
                }
            }
        }
    }
}

/**
 * Uses the same shadow, shape and surface colour as the person cards, so the empty state looks
 * like a card in the list.
 */
@Composable
private fun WorkNextToTalkEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(1.dp, AppShape.card)
            .background(MaterialTheme.colorScheme.surface, AppShape.card)
            .padding(16.dp)
    ) {
        Text(
            "You're all caught up",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.titleSm,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            emptyStateMessage(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.bodyMd
        )
    }
}

/**
 * The layout runs top to bottom: name and company beside the Call button, then a stage chip with
 * the quotation, then the reason sentence and a line on when they last spoke.
 */
@Composable
private fun WorkNextToTalkCard(
    c: NextToTalkCandidate,
    onCall: (phone: String, name: String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(1.dp, AppShape.card)
            .background(MaterialTheme.colorScheme.surface, AppShape.card)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The weight gives this column the width left over after the button, so a long name
            // wraps to two lines and is cut with an ellipsis rather than squeezing the button. A
            // blank name shows the phone instead.
            Column(modifier = Modifier.weight(1f)) {
                // The person, in bigger words
                Text(
                    c.name.ifBlank { c.phone },
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = AppTokens.Type.titleSm,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (c.company.isNotBlank()) {
                    Text(
                        c.company,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppTokens.Type.labelSm,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // onCall gets c.name as it is, even when it is blank and the card shows the phone in
            // its place. The minimum height keeps a 48dp touch target.
            Button(
                onClick = { onCall(c.phone, c.name) },
                modifier = Modifier.heightIn(min = 48.dp),
                shape = AppShape.button,
                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                    horizontal = 14.dp,
                    vertical = 8.dp
                )
            ) {
                Text("Call", fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(8.dp))

        // Stage and quotation together.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // stageLabel wins; leadStatus is used only when stageLabel is blank, and if both are
            // blank the chip reads "New enquiry".
            val stage = c.stageLabel.ifBlank { c.leadStatus }
            WorkStageChip(stageLabelInWords(stage))
            Spacer(Modifier.width(8.dp))
            // When quotationLine returns blank, this Text still takes its place in the row but
            // shows nothing.
            Text(
                quotationLine(c),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppTokens.Type.labelSm,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(Modifier.height(8.dp))
        Text(
            reasonSentence(c.reason),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.bodyMd
        )

        // The default nowMillis reads the clock at composition, and nothing here forces a
        // recomposition when the day changes.
        val last = formatLastContacted(c.lastContactedMillis)
        if (last.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                last,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppTokens.Type.labelSm,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun WorkStageChip(s: String) {
    // The chip borrows the unselected filter-chip colours from the theme.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(WhoCallerThemeStyle.filterChipContainer(false))
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        Text(
            s,
            color = WhoCallerThemeStyle.filterChipContent(false),
            fontSize = AppTokens.Type.labelSm,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// ---------------------------------------------------------------------------
// Pure presentation helpers, kept outside the composable.
// ---------------------------------------------------------------------------

/**
 * Copy for the empty state: a calm statement of fact, not an invitation.
 */
internal fun emptyStateMessage(): String =
    "You're all caught up. New enquiries will show up here."

/**
 * Plain words for a work stage. Known stages map to fixed labels; any other
 * snake_case token is split into capitalised words, so it is never rendered
 * as a raw token. A blank stage reads as `New enquiry`.
 */
internal fun stageLabelInWords(stage: String?): String {
    // Null, empty and whitespace-only stages are all treated alike.
    val trimmed = stage?.trim().orEmpty()
    if (trimmed.isBlank()) return "New enquiry"
    // Matching ignores case, so "quotation_sent" also gives "Quotation Sent". Locale.ROOT keeps
    // the upper-casing the same on every device locale.
    val known = when (trimmed.uppercase(Locale.ROOT)) {
        "NEW" -> "New enquiry"
        "CONTACTED" -> "Contacted"
        "QUALIFIED" -> "Qualified Lead"
        "HOT" -> "Hot Lead"
        "PROPOSAL" -> "Proposal"
        "QUOTATION_SENT" -> "Quotation Sent"
        "DEAL_CONTRACT" -> "Deal Contract"
        "DEAL_CLOSED" -> "Deal Closed"
        "CLOSED_WON" -> "Closed Won"
        "CLOSED_LOST" -> "Closed Lost"
        "DELIVERED" -> "Delivered"
        "CURRENT_CLIENT" -> "Current Client"
        "ONGOING_CLIENT" -> "Ongoing Client"
        "AMC_CLIENT" -> "AMC Client"
        else -> null
    }
    if (known != null) return known
    // Fallback example: "follow_up__vip" becomes "follow up  vip", splits into "follow", "up", ""
    // and "vip", and loses the blank, ending as "Follow Up VIP".
    val words = trimmed.replace("_", " ")
        .split(' ')
        .map { it.trim() }
        .filter { it.isNotBlank() }
    // Reachable when the stage is made only of underscores, such as "___", which leaves nothing
    // but spaces.
    if (words.isEmpty()) return "New enquiry"
    // Each word is lowercased and then given a capital first letter, so "HIGH_VALUE" becomes "High
    // Value"; only "vip" is kept fully upper-case.
    return words.joinToString(" ") { word ->
        when (word.lowercase(Locale.ROOT)) {
            "" -> ""
            "vip" -> "VIP"
            else -> word.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
        }
    }
}

/**
 * The reason as one sentence ending in a full stop, or a gentle default when
 * there is no reason.
 */
internal fun reasonSentence(reason: String?): String {
    val trimmed = reason?.trim().orEmpty()
    if (trimmed.isBlank()) return "It is worth a quick call to catch up."
    // Strips any run of trailing full stops, commas, semicolons and colons before one full stop is
    // added, so "Quote pending;." becomes "Quote pending.".
    val core = trimmed.trimEnd('.', ',', ';', ':').trim()
    // A reason made only of such punctuation, such as "...", is blank once stripped and falls back
    // to the default.
    if (core.isBlank()) return "It is worth a quick call to catch up."
    return "$core."
}

/**
 * Quotation number and amount, whichever of them are present; blank when
 * neither is.
 */
internal fun quotationLine(candidate: NextToTalkCandidate): String {
    val number = candidate.quotationNumber.trim()
    val amount = candidate.quotationAmount
    // A zero or negative amount counts as absent, so a number with a zero amount shows the number
    // alone.
    return when {
        number.isNotBlank() && amount > 0.0 -> number + "" + formatMoney(amount)
        number.isNotBlank() -> number
        amount > 0.0 -> formatMoney(amount)
        else -> ""
    }
}

/**
 * `21000.0` becomes `21,000`: rounded to a whole amount, never negative, with
 * Indian-style digit grouping.
 */
internal fun formatMoney(amount: Double): String =
    "" + groupIndianDigits(Math.round(amount.coerceAtLeast(0.0)))

/**
 * Example: 1234567 splits into "1234" and "567"; "1234" reversed is "4321", which chunks into "43"
 * and "21", joins as "43,21" and reverses to "12,34", giving "12,34,567".
 */
private fun groupIndianDigits(value: Long): String {
    val digits = value.toString()
    // Values up to 999, zero included, need no separator. formatMoney first clamps negatives to
    // zero, so no minus sign reaches this point.
    if (digits.length <= 3) return digits
    val lastThree = digits.takeLast(3)
    val rest = digits.dropLast(3)
    // Digits left of the last three are grouped in pairs.
    val grouped = rest.reversed().chunked(2).joinToString(",").reversed()
    return "$grouped,$lastThree"
}

/**
 * Plain words for when the caller spoke last. Never blank.
 */
internal fun formatLastContacted(
    lastContactedMillis: Long,
    nowMillis: Long = System.currentTimeMillis()
): String {
    // A zero or negative timestamp means there has been no contact.
    if (lastContactedMillis <= 0L) return "You have not spoken to them yet."
    // Counts whole 24-hour periods, not calendar days: 36 hours ago gives 1, which reads as
    // yesterday, and 23 hours ago reads as today even across midnight. A timestamp in the future
    // clamps to 0, which also reads as today.
    val days = ((nowMillis - lastContactedMillis).coerceAtLeast(0L)) / 86_400_000L
    return when {
        days <= 0L -> "You spoke today."
        days == 1L -> "You spoke yesterday."
        else -> "You spoke " + days + ""
    }
}

/**
 * One key per real number, as defined by [ContactKeyRules].
 */
internal fun samePersonKey(phone: String): String = ContactKeyRules.canonicalKey(phone)

/**
 * Collapse candidates onto one row per person, keeping the first occurrence.
 * Candidates whose key is blank are dropped.
 */
internal fun distinctPeople(candidates: List<NextToTalkCandidate>): List<NextToTalkCandidate> {
    // HashSet.add returns false for a key it already holds, so one call both tests for a repeat
    // and records a new key.
    val seen = HashSet<String>()
    val kept = ArrayList<NextToTalkCandidate>(candidates.size)
    for (cand in candidates) {
        val key = samePersonKey(cand.phone)
        // A phone whose canonical key is blank drops its candidate entirely, so that person never
        // gets a card.
        if (key.isNotBlank() && seen.add(key)) kept.add(cand)
    }
    return kept
}

/*
 * Shows one row of a lazy list where the user ticks contacts to import, with selection keyed by
 * phone number. The class holds every name/phone pair and a shared mutable set of selected phones.
 * Invoking it with an index reads that pair, checks whether its phone is in the set, and replaces
 * the set with that phone added or removed when the user taps. Entries that share a phone number
 * therefore check and uncheck together.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.util.PhoneNumberNormalizer

/** Selectable list row for networking contact import. */
internal class ImportNetworkingContactItem(private val items: List<Pair<String, String>>, private val selectedPhones: MutableState<Set<String>>) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
            val (name, phone) = items[index]
            // Read once per composition, so a row tap flips whatever state this row last showed.
            val sel = selectedPhones.value.contains(phone)
            Row(
                Modifier.fillMaxWidth().clip(AppShape.innerPanel)
                    .clickable { selectedPhones.value = if (sel) selectedPhones.value - phone else selectedPhones.value + phone }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox adds or removes the phone according to the value it reports, so a
                // repeated callback leaves the set unchanged.
                Checkbox(checked = sel, onCheckedChange = { checked -> selectedPhones.value = if (checked) selectedPhones.value + phone else selectedPhones.value - phone })
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(name, fontSize = AppTokens.Type.labelLg, fontWeight = FontWeight.SemiBold)
                    // The set keeps the phone as stored, and only the shown text is formatted.
                    Text(PhoneNumberNormalizer.formatDisplay(phone), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
            }
        }
}

/*
 * Draws one contact row inside a card's column: a checkbox that adds or removes the contact's
 * phone in a shared set of selected phones, a round avatar with the name's first letter, the name
 * and formatted phone, and an Add button that builds a new lead and passes it to onLeadAdded. The
 * class is itself the composable content lambda, so a caller can pass an instance wherever a
 * ColumnScope block is expected. The checkbox shows isChecked but writes only to selectedPhones,
 * so a click shows up only once the caller recomposes with an isChecked read from that set.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.BusinessContactEntity
import com.example.data.model.CallerEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.BlueLight
import com.example.ui.theme.fluid
import com.example.util.PhoneNumberNormalizer


/**
 * selectedPhones is the only state the row writes; it is replaced with a new set on each toggle
 * rather than changed in place, so readers of the state see the change.
 */
internal class ContactRowContent(
    private val isChecked: Boolean,
    private val contact: CallerEntity,
    private val onLeadAdded: (BusinessContactEntity) -> Unit,
    private val selectedPhones: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keyed on contact only, so the same handler is kept across recompositions until
                // the contact changes; it reads selectedPhones.value when called, so each toggle
                // starts from the current set.
                val onCheckedChange =
                    remember(contact) {
                        {
                                checked: Boolean ->
                            val phone = contact.phone
                            // Set plus and minus make no duplicates and ignore absent entries:
                            // checking "555" when the set already holds it leaves one "555", and
                            // unchecking a phone not in the set leaves it unchanged.
                            selectedPhones.value =
                                if (checked) {
                                    selectedPhones.value + phone
                                } else {
                                    selectedPhones.value - phone
                                }
                        }
                    }
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = onCheckedChange,
                )

                Spacer(modifier = Modifier.width(6.dp))

                Box(
                    modifier =
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(BlueLight),
                    contentAlignment = Alignment.Center,
                ) {
                    // Uses the first character, or "C" when it is blank: "anna" gives "A", an
                    // empty name gives "C", and " Bob" gives a blank space first, so it also gives
                    // "C".
                    Text(
                        text = contact.name.take(1).ifBlank { "C" }.uppercase(),
                        fontSize = AppTokens.Type.bodyLg,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }

                Spacer(modifier = Modifier.width(10.dp))

                // The weight takes all width left after the fixed-size items, so the button stays
                // at the right edge and a long name is cut with an ellipsis on one line.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = contact.name.ifBlank { "Contact" },
                        fontSize = 13.5.sp.fluid(),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )

                    // Only the shown text is formatted; the raw contact.phone stays the selection
                    // key and the lead's phone number.
                    Text(
                        text = PhoneNumberNormalizer.formatDisplay(contact.phone),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.5.sp.fluid(),
                    )
                }

                // Keyed on both contact and onLeadAdded, so a new callback from the caller
                // replaces the remembered click handler.
                Button(
                    onClick =
                        remember(contact, onLeadAdded) {
                            {
                                // A new lead is built on every click, with status "New" and
                                // the current time as its creation time; clicking twice sends two
                                // leads, so handling repeats is left to onLeadAdded.
                                val lead =
                                    BusinessContactEntity(
                                        name = contact.name,
                                        phone = contact.phone,
                                        isLead = true,
                                        leadStatus = "New",
                                    )
                                onLeadAdded(lead)
                            }
                        },
                    shape = businessPanelShape(AppShape.chip, 8.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFEA580C),
                        ),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    modifier = Modifier.height(32.dp),
                ) {
                    // No content description, since the "Add" text beside the icon already labels
                    // the button.
                    Icon(
                        imageVector = Icons.Rounded.PersonAdd,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color.White,
                    )

                    Spacer(modifier = Modifier.width(3.dp))

                    Text(
                        text = "Add",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
}

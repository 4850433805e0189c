/*
 * Renders a one-row time summary as an extension on ColumnScope, so it can only be called from
 * inside a Column's content. The caller supplies both the shared MutableState<Calendar> and the
 * SimpleDateFormat, and the shown time text comes from passing that state to selectedCalendar and
 * formatting its time. A single useTronStyle flag switches the icon tint and both text styles
 * together.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronType
import com.example.ui.theme.fluid
import com.example.ui.theme.tronGold
import java.text.SimpleDateFormat
import java.util.Calendar

// Draws the time row of the follow-up card: a clock icon, the "TIME" caption,
// and the formatted selected time, styled for either the Tron or the Material theme.
@Composable
private fun ColumnScope.followUpTimeContent(
    useTronStyle: Boolean,
    format: SimpleDateFormat,
    state: MutableState<Calendar>
) {
                // The row spans the full width with 10dp padding on every side, and vertical
                // centring lines the 16dp icon up with the two-line text column beside it.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The icon is decorative, so it has no content description; its tint is gold
                    // in Tron style and the theme primary colour otherwise.
                    TronIcon(Icons.Default.AccessTime, null, modifier = Modifier.size(16.dp), tint = if (useTronStyle) tronGold else MaterialTheme.colorScheme.primary)
                    Spacer(modifier = Modifier.width(6.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Both theme branches set the caption to 9sp through fluid, so only the
                        // base text style differs between them.
                        Text("TIME",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = if (useTronStyle) TronType.hudCaption.copy(fontSize = fluid(9.sp))
                                    else MaterialTheme.typography.labelSmall.copy(fontSize = fluid(9.sp))
                        )
                        // The value is 12sp in both branches, and the Material branch adds bold
                        // explicitly. One line with an ellipsis keeps a long formatted string from
                        // wrapping the row.
                        Text(
                            text = format.format(selectedCalendar(state).time),
                            color = MaterialTheme.colorScheme.onSurface,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = if (useTronStyle) TronType.displayName.copy(fontSize = fluid(12.sp))
                                    else MaterialTheme.typography.bodyMedium.copy(fontSize = fluid(12.sp), fontWeight = FontWeight.Bold)
                        )
                    }
                }

}

/*
 * Renders the text of a weather pill as a stateless composable: one fixed-height row holding the
 * leading string, a bold value and a secondary label, with an optional one-line note below it. All
 * input is plain strings, and the colors come from MaterialTheme.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.fluid

// Weather pill content: a leading label, a bold value, a weighted caption and
// an optional note, laid out inside a column and a row.

@Composable
private fun WeatherPillContent(
    leading: String,
    value: String,
    label: String,
    note: String
) {
    // The 48.dp end padding keeps every line short of the column's right edge, so long text is cut
    // with an ellipsis before it reaches that space.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 48.dp, bottom = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The row height is fixed at 34.dp whatever the font size, and its children are centered
        // vertically within it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The leading text uses a fixed 13.sp instead of fluid sizing, and sits 4.dp before
            // the value.
            Text(
                text = leading,
                fontSize = 13.sp,
                modifier = Modifier.padding(end = 4.dp)
            )
            Text(
                text = value,
                fontSize = fluid(12.5.sp),
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.width(4.dp))
            // weight(1f, fill = false) limits the label to the width left after the leading text,
            // value and spacer. A short label keeps its natural width, and a long one is cut to
            // one line with an ellipsis.
            Text(
                text = label,
                fontSize = fluid(11.sp),
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )
        }
        // isNotBlank skips the note when it is empty or only whitespace, so the column then shows
        // just the row.
        if (note.isNotBlank()) {
            Text(
                text = note,
                fontSize = fluid(10.5.sp),
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

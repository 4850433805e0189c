/*
 * Draws a pill-shaped label chip, clickable or static, using the colours from labelPaintFor. The
 * text is always white, and selection bolds the text and thickens the border from 1 to 2 dp. The
 * paint is remembered per label, hex and selection.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppShape
import com.example.ui.theme.fluid

/**
 * Resolves the chip colours for a label (see [LabelChipColor]); the border is
 * brighter when the chip is selected.
 */
fun labelPaintFor(
    label: String,
    colorHex: String? = null,
    selected: Boolean = false
): LabelPaint {
    // The container depends only on label and colorHex; selection never changes it.
    val base = Color(LabelChipColor.resolve(label, colorHex))
    // Selection changes only the border alpha, 0.95 versus 0.32 over the container colour.
    return LabelPaint(
        container = base,
        content = Color.White,
        border = if (selected) Color.White.copy(alpha = 0.95f) else Color.White.copy(alpha = 0.32f)
    )
}

@Composable
fun LabelChip(
    label: String,
    colorHex: String? = null,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null
) {
    // Changing onClick or the icons does not recompute the paint.
    val paint = remember(label, colorHex, selected) { labelPaintFor(label, colorHex, selected) }

    // Both Surface branches share this row, so the layout is defined once.
    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null icon emits nothing, so the 6 dp gap appears only between children that are
            // present.
            leadingIcon?.invoke()
            // Long text wraps to further lines inside the pill; the width is capped.
            Text(
                text = label,
                color = paint.content,
                fontSize = fluid(12.5f.sp),
                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                softWrap = true,
                modifier = Modifier.widthIn(max = 200.dp)
            )
            trailingIcon?.invoke()
        }
    }

    // A null handler selects the non-clickable Surface overload rather than a no-op click.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = AppShape.pill,
            color = paint.container,
            contentColor = paint.content,
            border = BorderStroke(if (selected) 2.dp else 1.dp, paint.border)
        ) { content() }
    } else {
        // Matches the clickable branch's shape, colours and border so both forms look alike.
        Surface(
            modifier = modifier,
            shape = AppShape.pill,
            color = paint.container,
            contentColor = paint.content,
            border = BorderStroke(if (selected) 2.dp else 1.dp, paint.border)
        ) { content() }
    }
}

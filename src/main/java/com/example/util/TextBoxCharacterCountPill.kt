/*
 * Renders a small rounded counter showing count over max. Its fill, border and text color step
 * from theme neutrals to orange near the limit, and to danger at or past it. Both colors come from
 * the same two flags, so the border and text always show the same stage.
 */
package com.example.util

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.DangerLight
import com.example.ui.theme.OrangeLight

/**
 * Compact, theme-aware character counter pill.
 * Color steps:
 *  •  normal     → onSurfaceVariant on surfaceVariant
 *  •  ≥ 85%       → orange          (warning)
 *  •  ≥ 100%      → danger          (at the limit)
 */
@Composable
fun TextBoxCharacterCountPill(
    count: Int,
    max: Int,
    modifier: Modifier = Modifier,
) {
    // Truncates toward zero: max 200 gives 170, and max 10 gives 8 (8.5 cut down).
    val warnThreshold = (max * 0.85).toInt()
    // With max 0, any non-negative count counts as at the limit.
    val atLimit = count >= max
    val nearLimit = count >= warnThreshold
    // atLimit is checked first because it implies nearLimit; reversing the order would make the
    // danger stage unreachable.
    val background = when {
        atLimit -> DangerLight.copy(alpha = 0.15f)
        nearLimit -> OrangeLight.copy(alpha = 0.15f)
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val tint = when {
        atLimit -> DangerLight
        nearLimit -> OrangeLight
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        color = background,
        shape = RoundedCornerShape(6.dp),
        border = BorderStroke(0.5.dp, tint.copy(alpha = 0.4f)),
        modifier = modifier,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Bold weight applies from the warning stage onward, including at the limit.
            Text(
                text = "$count/$max",
                color = tint,
                fontSize = 11.sp,
                fontWeight = if (nearLimit) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}

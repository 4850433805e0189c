/*
 * Draws one AI photo prompt entry as an elevated card whose styling depends on whether it is
 * selected. All content, click handling and haptics are passed down to
 * AiPhotoPromptsGalleryContent.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape

/**
 * containerColor and borderColor only take effect while the card is unselected. Every other
 * parameter passes through to the content unchanged.
 */
@Composable
private fun AiPhotoPromptCard(
    selected: Boolean,
    containerColor: Color,
    borderColor: Color,
    item: AiPhotoPromptItem,
    primaryColor: Color,
    secondaryColor: Color,
    onClick: () -> Unit,
    iconColor: Color,
    highlightColor: Color,
    feedback: HapticFeedback,
    context: Context
) {

    // The card shape clips the surface's background, border and shadow. The radiant plate takes
    // its own fixed 18.dp radius instead.
    val shape = AppShape.card

    // The card fills the width up to 520.dp and is inset by the system bars plus 8.dp. When
    // selected, the color is transparent so the plate shows through.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 520.dp)
            .systemBarsPadding()
            .padding(8.dp)

            // Selected cards get the radiant plate instead of a border
            .then(
                if (selected)
                    Modifier.tronRadiantPlate(radius = 18.dp)
                else
                    Modifier
            ),

        shape = shape,

        color = if (selected)
            Color.Transparent
        else
            containerColor,

        tonalElevation = 0.dp,
        shadowElevation = 16.dp,

        border = if (!selected)
            BorderStroke(1.dp, borderColor)
        else
            null
    ) {

        // This Surface has no onClick, so taps work only through this content's onClick.
        AiPhotoPromptsGalleryContent(
            item = item,
            selected = selected,

            primaryColor = primaryColor,
            secondaryColor = secondaryColor,

            onClick = onClick,

            iconColor = iconColor,
            highlightColor = highlightColor,

            feedback = feedback,
            context = context
        )
    }
}

/*
 * Renders one entry of a fixed list of phone comments as a card row in a lazy list. The list, the
 * theme flag and the current user name are captured at construction, so the invoke operator needs
 * only the row index. The flag switches the card between a transparent, cut-cornered, plated style
 * and the default surface style, and the content itself is drawn by CallerProfileCardContent.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.data.model.PhoneCommentEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurface

/**
 * Lazy list row that shows one phone comment in a card.
 */
class PhoneCommentItem(
    private val items: List<PhoneCommentEntity>,
    private val tronMode: Boolean,
    private val currentUserName: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val comment = items[index]
        // With a transparent container in tron mode, the card paints no fill of its own.
        val colors = CardDefaults.cardColors(
            containerColor =
                if (tronMode) Color.Transparent
                else MaterialTheme.colorScheme.surfaceContainerLow,
        )
        val shape =
            if (tronMode) CallerProfileCutShape(12.dp)
            else AppShape.card
        // The 4dp vertical padding separates stacked rows; then() appends the plate modifier only
        // in tron mode, and the bare Modifier leaves the chain unchanged.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp)
                .then(
                    if (tronMode) {
                        Modifier.tronRadiantPlate(
                            12.dp,
                            TronSurface,
                            TronGold,
                            TronGoldBright,
                            TronRed,
                        )
                    } else {
                        Modifier
                    },
                ),
            shape = shape,
            colors = colors,
        ) {
            // The same comment object is passed as both call and fullPhoneCommentRow.
            CallerProfileCardContent(
                call = comment,
                dialerUserName = currentUserName,
                tronMode = tronMode,
                fullPhoneCommentRow = comment,
            )
        }
    }
}

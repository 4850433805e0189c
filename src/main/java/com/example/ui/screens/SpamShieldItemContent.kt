/*
 * Draws one spam caller as a full-width card in a lazy list. The isTron flag selects either the
 * Tron plate, cut shape and transparent container, or the default panel shape with a tinted error
 * container. The card's inner content is passed to SpamShieldCardContent.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.data.model.CallerEntity
import com.example.ui.components.TronCutShape
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurface

internal class SpamShieldItemContent(
    @JvmField val items: List<CallerEntity>,
    @JvmField val isTron: Boolean,
    @JvmField val onCallerClick: (CallerEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the list lookup throws.
        val spammer = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("spammer_card")
                .then(if (isTron) {
                    Modifier.tronRadiantPlate(
                        radius = 14.dp,
                        backgroundColor = TronSurface.copy(alpha = 0.94f),
                        baseBorderColor = TronGold,
                        highlightBorderColor = TronGoldBright,
                        sweepColor = TronRed,
                    )
                } else Modifier),
            shape = if (isTron) TronCutShape(14.dp) else AppShape.innerPanel,
            colors = CardDefaults.cardColors(
                containerColor = if (isTron) Color.Transparent
                else MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.30f),
            ),
        ) {
            // The inner content gets the same flag and callback, so a click reports this row's
            // caller.
            SpamShieldCardContent(isTron, onCallerClick, spammer)
        }
    }
}

/*
 * Renders one row of the maintenance-contract client list as a Card, for use as a lazy list's item
 * content. It reads the client at the index, derives the agreed fee and a due flag, styles the
 * card from the theme and that flag, and hands everything to AmcClientCardContent for the body.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.VideoActionOrange
import com.example.util.CrmPipelineBoard

/**
 * selected360Client is shared mutable state passed straight through to the card content; this
 * class itself never reads or writes it.
 */
internal class AmcClientItem(
    private val items: List<BusinessContactEntity>,
    private val onEditAmc: (BusinessContactEntity) -> Unit,
    private val onDeleteAmc: (BusinessContactEntity) -> Unit,
    private val onCallerClick: (String, String) -> Unit,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val onStartNewLead: (BusinessContactEntity) -> Unit,
    private val onDirectCall: (String) -> Unit,
    private val selected360Client: MutableState<BusinessContactEntity?>,
) {
    /**
     * With the extension-function type, the LazyItemScope receiver arrives as the first parameter,
     * so index is the row position within items.
     */
    @Composable
    operator fun invoke(
        lazyScope: LazyItemScope,
        index: Int,
    ) {
        val client = items[index]
        val amcFee = CrmPipelineBoard.agreedFee(client.amcAnnualFee)
        // Matching ignores case, so "due_for_renewal" also gives true; any other status, including
        // an empty one, gives false.
        val isDue = client.amcStatus.equals("DUE_FOR_RENEWAL", ignoreCase = true)

        val cardShape = pipelinePanelShape(AppShape.button, 10.dp)

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = cardShape,
            colors = CardDefaults.cardColors(
                containerColor = if (WhoCallerThemeStyle.isTron()) {
                    Color.Transparent
                } else {
                    MaterialTheme.colorScheme.surface
                },
            ),
            border = if (WhoCallerThemeStyle.isTron()) {
                null
            } else {
                BorderStroke(
                    1.dp,
                    pipelineConsoleEdge(
                        if (isDue) {
                            VideoActionOrange.copy(alpha = 0.5f)
                        } else {
                            IndigoLight.copy(alpha = 0.35f)
                        },
                    ),
                )
            },
            content = {
                AmcClientCardContent(
                    isDue,
                    client,
                    onEditAmc,
                    onDeleteAmc,
                    onCallerClick,
                    haptic,
                    amcFee,
                    context,
                    onStartNewLead,
                    onDirectCall,
                    selected360Client,
                )(this)
            },
        )
    }
}

/*
 * Displays a small bold identifier under a delivery card. The identifier is the string
 * CrmPipelineBoard.stableCardId builds from the "DISP" prefix and the delivery's phone, docket
 * number and name. Its colour comes from the theme's onSurfaceVariant, so it follows the colour
 * scheme.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.fluid
import com.example.util.CrmPipelineBoard

private class DeliveryMetaText(private val delivery: BusinessContactEntity) {
    @Composable
    operator fun invoke() {
        Text(
            text = CrmPipelineBoard.stableCardId(
                prefix = "DISP",
                number = delivery.phone,
                savedId = delivery.deliveryDocketNo,
                name = delivery.name,
            ),
            fontSize = fluid(8.5.sp),
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
        )
    }
}

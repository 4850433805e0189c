/*
 * Composable that shows a small bold identifier for one client, derived from its phone, CRM id and
 * name.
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

private class ClientIdLabel(
    private val client: BusinessContactEntity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The label is whatever stableCardId returns for the "CLNT" prefix and these three fields;
        // changing the prefix or argument order changes every shown id.
        val cardId = CrmPipelineBoard.stableCardId(
            "CLNT",
            client.phone,
            client.crmUniqueId,
            client.name,
        )
        Text(
            text = cardId,
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 8.5.sp.fluid(),
            fontWeight = FontWeight.Bold,
        )
    }
}

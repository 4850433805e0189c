/*
 * Composable label that shows "WA: " followed by the contact's whatsappInboxCode, in bold text of
 * a fixed colour, with 5 dp horizontal and 2 dp vertical padding.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.fluid

internal class CrmContactWhatsappLabel(private val crmContact: BusinessContactEntity) :
	@Composable
	() -> Unit {
		@Composable
		override fun invoke() {
			val c = crmContact
			// The 9.5 sp size goes through fluid() instead of being used directly, so the label's
			// size follows that theme helper.
			Text(
				"WA: ${c.whatsappInboxCode}",
				modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
				color = Color(0xFF047857),
				fontSize = 9.5.sp.fluid(),
				fontWeight = FontWeight.Bold,
			)
		}
	}

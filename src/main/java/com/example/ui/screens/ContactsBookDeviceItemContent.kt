/*
 * Renders one device row: the item at the given index is cast to StaffDeviceEntity and drawn
 * inside a full-width, bordered card with the surface colour, and the card body receives every
 * callback unchanged. The class is a composable lambda over LazyItemScope, so the list and
 * callbacks are held as fields and only the index arrives at call time.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.StaffDeviceEntity
import com.example.ui.theme.AppShape

internal class ContactsBookDeviceItemContent(
	private val items: List<Any?>,
	private val onDeleteStaffDevice: (StaffDeviceEntity) -> Unit,
	private val context: Context,
	private val onOpenChat: (phone: String, displayName: String) -> Unit,
	private val onDirectCall: (Intent) -> Unit,
	private val onSendSms: (phone: String, messageBody: String) -> Unit,
) {
	@Composable
	operator fun invoke(
		scope: LazyItemScope,
		it: Int,
	) {
		// Throws ClassCastException if the item at this index is not a StaffDeviceEntity.
		val d = items[it] as StaffDeviceEntity
		val shape = businessPanelShape(AppShape.card, 16.dp)
		val colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface)
		// The outline colour at 60% opacity is adjusted by businessConsoleEdge before it becomes
		// the 1 dp border.
		val edge = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
		val border = BorderStroke(1.dp, businessConsoleEdge(edge))
		Card(
			modifier = Modifier.fillMaxWidth(),
			shape = shape,
			colors = colors,
			border = border,
		) {
			ContactsBookDeviceCardBody(
				d,
				onDeleteStaffDevice,
				context,
				onOpenChat,
				onDirectCall,
				onSendSms,
			)
		}
	}
}

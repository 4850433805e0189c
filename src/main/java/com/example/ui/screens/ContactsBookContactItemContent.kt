/*
 * Renders one business-contact row: the item at the given index is cast to BusinessContactEntity
 * and shown in a full-width bordered card. Tapping the card opens the contact's pipeline. Every
 * callback, onViewPipeline included, is also handed to the card body.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.AppShape

internal class ContactsBookContactItemContent(
	private val items: List<Any?>,
	private val onViewPipeline: (BusinessContactEntity) -> Unit,
	private val onCallerClick: (phone: String, displayName: String) -> Unit,
	private val haptic: HapticFeedback,
	private val onEditContact: (BusinessContactEntity) -> Unit,
	private val onDeleteContact: (BusinessContactEntity) -> Unit,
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
			// Throws ClassCastException if the item at this index is not a BusinessContactEntity.
			val b = items[it] as BusinessContactEntity
			val shape = businessPanelShape(AppShape.innerPanel, 12.dp)
			val colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surface)
			// Leads get a primary-tinted edge at 40% opacity and other contacts get the outline
			// colour at 50%, so leads stand out in the list.
			val edge =
				(if (b.isLead) {
						MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)
					} else {
						MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
					})
			val border = BorderStroke(1.dp, businessConsoleEdge(edge))
			// The click action is remembered with the callback and the contact as keys, so a new
			// action object is built only when one of them changes.
			Card(
				modifier = Modifier
					.fillMaxWidth()
					.clickable(onClick = remember(onViewPipeline, b) { ContactsBookViewPipelineAction(onViewPipeline, b) }),
				shape = shape,
				colors = colors,
				border = border,
			) {
				ContactsBookContactCardBody(
					b,
					onCallerClick,
					haptic,
					onEditContact,
					onDeleteContact,
					context,
					onOpenChat,
					onDirectCall,
					onSendSms,
					onViewPipeline,
				)
			}
		}
	}

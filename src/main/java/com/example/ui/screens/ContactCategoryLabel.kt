/*
 * Draws a contact's category as a small bold label in the theme's primary color. The instance
 * holds only the contact, so calling it during composition emits the text.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.model.NetworkingCategory
import com.example.data.model.NetworkingContactEntity
import com.example.ui.theme.AppTokens

internal class ContactCategoryLabel(
    private val contact: NetworkingContactEntity,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = NetworkingCategory.getDisplayLabel(contact.category),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = AppTokens.Type.micro,
            fontWeight = FontWeight.Bold
        )
    }
}

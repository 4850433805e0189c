/*
 * Draws a small chip with a heart icon and a bold label. The single isItemFavorite flag drives
 * three choices: a filled or outlined heart, PinkLight or the theme's onSurfaceVariant colour, and
 * "Favorited" or "Favorite" text. Icon and text always share one colour.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon
import com.example.ui.theme.PinkLight
import com.example.ui.theme.fluid

// Row: favourite-chip — pink when favourited.
@Composable
internal fun FavoriteIconLabel(
    isItemFavorite: Boolean,
) {
    // The padding sits on the Row, so icon and label are inset together and centred vertically
    // against each other.
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Icon: Favorite heart icon
        val itemFavIcon =
            if (isItemFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
        // The colour is computed once and passed to both TronIcon and Text, so the icon tint and
        // label colour cannot drift apart.
        val itemFavColor = if (isItemFavorite) PinkLight else MaterialTheme.colorScheme.onSurfaceVariant
        // The contentDescription stays "Favorite" in both states, so only the visible label tells
        // a favourited item apart.
        TronIcon(icon = itemFavIcon, contentDescription = "Favorite",
            modifier = Modifier.size(11.dp), tint = itemFavColor)
        // Leaves a 3.dp gap between the 11.dp icon and the label.
        Spacer(Modifier.width(3.dp))
        val itemFavLabel = if (isItemFavorite) "Favorited" else "Favorite"
        Text(
            itemFavLabel,
            color = itemFavColor,
            fontSize = fluid(9.5.sp),
            fontWeight = FontWeight.Bold
        )
    }
}

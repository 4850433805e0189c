/*
 * Holds fixed pieces of composable UI for managing categories: a Manage label with a tune icon,
 * Add, Cancel and Save labels, a close icon, a category-name field's label and example hint, an
 * add-category title, a System badge, and rename and delete icons. No lambda captures state, so
 * each is built once with the object and reused on every composition. Lambdas with a RowScope
 * receiver fit row-scoped content slots, and the others fit plain composable slots. Colors and
 * typography are read from MaterialTheme at composition, so they follow the active theme.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.theme.fluid

/**
 * The backticked property names break the property naming rule, so that check is silenced for the
 * whole object.
 */
@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsFavoritesScreenKt {
    /**
     * The icon and label sit side by side, centred vertically, with 10dp horizontal and 5dp
     * vertical padding.
     */
    internal val manageCategoriesButtonContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(10.dp, 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is sized to 14dp and tinted like the text beside it, so the pair reads as
            // one control.
            TronIcon(
                imageVector = Icons.Default.Tune,
                contentDescription = "Manage Categories",
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The 11.5sp size goes through fluid() from the theme package before use.
            Text(
                text = "Manage",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp.fluid(),
                fontWeight = FontWeight.Bold
            )
        }
    }
    internal val addCategoryText: @Composable RowScope.() -> Unit = {
        Text(text = "Add", fontWeight = FontWeight.Bold)
    }
    internal val cancelCategoryText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val closeCategoryDialogIcon: @Composable () -> Unit = {
        com.example.ui.components.TronIcon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    internal val categoryNameHint: @Composable () -> Unit = {
        Text(text = "e.g. VIP, School, Sports", fontSize = 12.sp)
    }
    internal val addCustomCategoryTitle: @Composable () -> Unit = {
        Text(
            text = "Add Custom Category",
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        )
    }
    internal val categoryNameLabel: @Composable () -> Unit = {
        Text(text = "Category name")
    }
    /**
     * This is a smaller 12sp version of the Add label, kept apart from the default-size one.
     */
    internal val addCategorySmallText: @Composable RowScope.() -> Unit = {
        Text(text = "Add", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * The 9sp text with 4dp by 1dp padding keeps the badge compact.
     */
    internal val systemCategoryBadge: @Composable () -> Unit = {
        Text(
            text = "System",
            modifier = Modifier.padding(4.dp, 1.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Rename uses the primary color and delete the error color, both at 16dp, so the two actions
     * differ only by color.
     */
    internal val renameCategoryIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Rename",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
    internal val deleteCategoryIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = "Delete",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }
    /**
     * At 11sp this label is smaller than either Add label.
     */
    internal val saveCategoryText: @Composable RowScope.() -> Unit = {
        Text(text = "Save", fontSize = 11.sp)
    }
}

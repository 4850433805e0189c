/*
 * Provides the fixed UI pieces for a screen that manages a list of saved places: back icons, a
 * loading row, a delete icon, a confirm dialog's title, message and buttons, field labels, and
 * chips for Home, Work and picking on the map. Each piece is a top-level val holding a composable
 * lambda, so one instance is built once and handed to any slot that wants it, instead of a new
 * lambda each time. The receiver type shows which slot fits: LazyItemScope for a list item,
 * RowScope for button or chip content, and none for plain icon or text slots.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens

private val backIconLambda: @Composable () -> Unit = { TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

/**
 * Fills the item's width and centres the spinner, so it sits in the middle of the list row, with
 * xl vertical padding setting the row's height.
 */
private val loadingItemLambda: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(vertical = AppTokens.Spacing.xl), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * Passes null where the back icons pass "Back" and tints with the theme's error colour to mark a
 * destructive action.
 */
private val deleteIconLambda: @Composable () -> Unit = { TronIcon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) }

private val takeOffTitleLambda: @Composable () -> Unit = { Text("Take this place off?", fontWeight = FontWeight.Bold) }

private val takeOffMessageLambda: @Composable () -> Unit = { Text("It will be taken off your list. You can always add it again later.") }

/**
 * Uses the same error colour as the delete icon to mark the destructive choice, while
 * keepItLabelLambda keeps the default colour.
 */
private val takeItOffLabelLambda: @Composable RowScope.() -> Unit = { Text("Take it off", color = MaterialTheme.colorScheme.error) }

private val keepItLabelLambda: @Composable RowScope.() -> Unit = { Text("Keep it") }

private val secondBackIconLambda: @Composable () -> Unit = { TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

private val nameHintLambda: @Composable () -> Unit = { Text("Name, like Home or Office") }

private val latitudeLabelLambda: @Composable () -> Unit = { Text("Latitude") }

private val longitudeLabelLambda: @Composable () -> Unit = { Text("Longitude") }

/**
 * Home, Work and map chips share one layout: a small icon, an xs gap, then labelLg text, laid out
 * left to right in the row.
 */
private val homeChipLambda: @Composable RowScope.() -> Unit = {
    TronIcon(Icons.Default.Home, null, modifier = Modifier.size(AppTokens.Icon.sm))
    Spacer(Modifier.width(AppTokens.Spacing.xs))
    Text("Home", fontSize = AppTokens.Type.labelLg)
}

private val workChipLambda: @Composable RowScope.() -> Unit = {
    TronIcon(Icons.Default.Work, null, modifier = Modifier.size(AppTokens.Icon.sm))
    Spacer(Modifier.width(AppTokens.Spacing.xs))
    Text("Work", fontSize = AppTokens.Type.labelLg)
}

private val chooseOnMapChipLambda: @Composable RowScope.() -> Unit = {
    TronIcon(Icons.Default.Map, null, modifier = Modifier.size(AppTokens.Icon.sm))
    Spacer(Modifier.width(AppTokens.Spacing.xs))
    Text("Choose on the map", fontSize = AppTokens.Type.labelLg)
}

private val cancelLabelLambda: @Composable RowScope.() -> Unit = { Text("Cancel", fontSize = AppTokens.Type.labelLg) }

/**
 * Uses the same size as the Cancel label, but SemiBold weight makes it stand out as the main
 * action.
 */
private val addFirstPlaceLabelLambda: @Composable RowScope.() -> Unit = { Text("Add your first place", fontSize = AppTokens.Type.labelLg, fontWeight = FontWeight.SemiBold) }

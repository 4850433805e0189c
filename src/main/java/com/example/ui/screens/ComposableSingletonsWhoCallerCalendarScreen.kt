/*
 * Holds the fixed composable content for the calendar screen's controls: a back icon, month
 * arrows, small icon-and-label bodies and a delete icon. Each is a lambda stored once in an object
 * and captures no state, so callers get the same instance on every recomposition.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon

internal object ComposableSingletonsWhoCallerCalendarScreenKt {
  /**
   * Back navigation icon at TronIcon's default size, since no modifier is passed.
   */
  val calendarBackIcon: @Composable () -> Unit =
      {
        TronIcon(
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
        Unit
      }

  /**
   * Both month-stepping arrows use 18.dp so the previous and next controls match, and each has its
   * own description for screen readers.
   */
  val previousMonthIcon: @Composable () -> Unit =
      {
        TronIcon(
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Previous Month",
            modifier = Modifier.size(18.dp),
        )
        Unit
      }

  val nextMonthIcon: @Composable () -> Unit =
      {
        TronIcon(
            icon = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = "Next Month",
            modifier = Modifier.size(18.dp),
        )
        Unit
      }

  /**
   * The RowScope receiver lets this body be placed in a row slot. The icon's description is null
   * because the Text beside it already names the action.
   */
  val calendarTestButtonContent: @Composable RowScope.() -> Unit =
      {
        TronIcon(icon = Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(12.dp))
        Spacer(modifier = Modifier.width(3.dp))
        Text(text = "Test", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Unit
      }

  /**
   * Uses the same 12.dp icon, 3.dp gap and 11.sp bold label as the Test body, so the two bodies
   * look alike.
   */
  val calendarEditButtonContent: @Composable RowScope.() -> Unit =
      {
        TronIcon(icon = Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(12.dp))
        Spacer(modifier = Modifier.width(3.dp))
        Text(text = "Edit", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Unit
      }

  /**
   * The tint reads the theme's error colour when composed, so the delete icon follows the current
   * colour scheme.
   */
  val calendarDeleteIcon: @Composable () -> Unit =
      {
        TronIcon(
            icon = Icons.Default.Delete,
            contentDescription = "Delete",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Unit
      }
}

/*
 * Two stateless composables for naming phones: a clear button that resets the typed name by
 * sending an empty string to the caller's query callback, and a card that lists every named phone
 * with a delete button that passes that phone's code and name back to the caller. The caller owns
 * both the query text and the name map and must update them in response to these callbacks. Click
 * lambdas are remembered against their inputs, so they are rebuilt only when those inputs change.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.GlassmorphicCard
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens

/** Clears the typed phone name. */
@Composable
private fun ClearNameButton(onQueryChange: (String) -> Unit) {
  // The lambda is keyed on onQueryChange, so it is rebuilt only when the caller passes a different
  // callback.
  IconButton(
      onClick = remember(onQueryChange) { { onQueryChange("") } },
      modifier = Modifier.size(48.dp),
  ) {
    Icon(Icons.Filled.Clear, contentDescription = null)
  }
}

/**
 * Lists the phones the user has named, each with its device code for reference.
 *
 * @param names named phones, keyed by device code.
 * @param onForget called with the device code and name of a listed phone.
 */
@Composable
private fun NamedPhonesCard(names: Map<String, String>, onForget: (String, String) -> Unit, modifier: Modifier = Modifier) {
  GlassmorphicCard(
      modifier = modifier.fillMaxWidth().testTag("bluetooth_finder_named_phones"),
      contentShape = AppShape.innerPanel,
  ) {
    Column(modifier = Modifier.padding(AppTokens.Spacing.md)) {
      Text(
          "Phones you have named",
          color = MaterialTheme.colorScheme.onSurface,
          fontSize = AppTokens.Type.bodyLg,
          fontWeight = FontWeight.Bold,
      )
      Spacer(Modifier.height(AppTokens.Spacing.xs))
      // Rows appear in the map's own iteration order, and an empty map leaves only the heading.
      names.forEach { (code, name) ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = AppTokens.Spacing.xxs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
          // Weight 1 gives the text column all width left after the 48 dp button, so long names
          // are cut to one line instead of pushing the button off the row.
          Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTokens.Type.bodyLg,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                "Device code $code",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppTokens.Type.labelSm,
                maxLines = 1,
            )
          }
          // Keying on code and name rebuilds the handler when this row shows a different phone, so
          // a tap never reports a previous row's pair.
          val forget = remember(onForget, code, name) { { onForget(code, name) } }
          IconButton(
              onClick = forget,
              modifier = Modifier.size(48.dp),
          ) {
            Icon(Icons.Filled.Delete, contentDescription = null)
          }
        }
      }
    }
  }
}

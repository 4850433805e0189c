/*
 * Holds fixed pieces of composable UI, namely icons, button contents and field labels, as lambda
 * values on one object. Each is built once, on first access, and the same instance goes to every
 * caller. None reads outside state except the theme, which is read whenever the lambda runs, so
 * they can be passed anywhere in any order. Lambdas typed with RowScope fit slots whose content is
 * laid out in a row, such as button bodies, while the plain ones fit single-slot parameters such
 * as icons and labels.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon

// Composable lambdas without captured state, shared by GeminiCalorieTrackerScreen.
internal object ComposableSingletonsGeminiCalorieTrackerScreenKt {
  /**
   * Reads the theme colour each time it composes rather than storing it, so the icon follows theme
   * changes even though the lambda itself is shared.
   */
  internal val calorieTrackerBackIcon: @Composable () -> Unit = {
    TronIcon(vector = Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.onSurface)
  }

  internal val retakePhotoText: @Composable RowScope.() -> Unit = {
    Text(text = "Retake", fontSize = 12.sp)
  }

  /**
   * A 16 dp icon, a 6 dp spacer, then the bold label. The camera, gallery and diary bodies below
   * repeat this pattern with 18 dp icons.
   */
  internal val analyzeWithGeminiButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(vector = Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp))

    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Analyze with Gemini", fontSize = 13.sp, fontWeight = FontWeight.Bold)
  }

  internal val cameraButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(vector = Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))

    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Camera", fontWeight = FontWeight.Bold)
  }

  internal val galleryButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(vector = Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))

    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Gallery", fontWeight = FontWeight.Bold)
  }

  /**
   * Wrapping the icon in a centred Box keeps it in the middle of whatever space the slot gives it.
   */
  internal val analysisDeniedIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      // The explicit tint replaces the content colour the surrounding slot would otherwise apply.
      TronIcon(vector = Icons.Default.Warning, contentDescription = "Analysis Denied", modifier = Modifier.size(28.dp), tint = Color(0xFFEF4444))
    }
  }

  /**
   * The glyph and the instruction share one padded row and are centred vertically, so the taller
   * wrapped text stays aligned with the small glyph.
   */
  internal val retakeFoodPhotoHint: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(text = "\uD83D\uDCA1", fontSize = 14.sp)
      Spacer(modifier = Modifier.width(8.dp))
      // The text names the 'Retake' label defined above, so renaming that button means updating
      // this sentence too.
      Text(text = "Please tap 'Retake' and photograph a plate of food, fruit, salad, or beverage.", fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurface)
    }
  }

  internal val addToDiaryButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(vector = Icons.Default.AddCircle, contentDescription = null, modifier = Modifier.size(18.dp))

    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Add to Today's Diary", fontWeight = FontWeight.Bold)
  }

  internal val deleteDiaryEntryIcon: @Composable () -> Unit = {
    TronIcon(vector = Icons.Default.Close, contentDescription = "Delete", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * Label lambdas like this one take no scope, matching the single-slot label parameters of text
   * fields.
   */
  internal val geminiKeyLabel: @Composable () -> Unit = {
    Text(text = "AI Studio Gemini Key")
  }

  internal val saveGeminiKeyText: @Composable RowScope.() -> Unit = {
    Text(text = "Save")
  }

  internal val cancelGeminiKeyText: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val targetCaloriesLabel: @Composable () -> Unit = {
    Text(text = "Target Calories (kcal)")
  }

  /**
   * The Cancel body that follows is a separate value from the earlier Cancel, so changing one
   * label leaves the other as it is.
   */
  internal val updateGoalText: @Composable RowScope.() -> Unit = {
    Text(text = "Update Goal")
  }

  internal val cancelGoalText: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }
}

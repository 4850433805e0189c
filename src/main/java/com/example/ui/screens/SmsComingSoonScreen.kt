/*
 * The Messages tab while SMS is not offered yet: a "coming soon" badge, the three features that
 * are on the way (the highlight rows), and a button that goes back to the calls tab. The badge,
 * the list and the button content are the shared lambdas in ComposableSingletons.SmsComingSoonScreen.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.ui.theme.BlueLight

/** Shown instead of the SMS inbox; [onBack] returns to the calls tab. */
@Composable
fun SmsComingSoonScreen(onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Surface(shape = AppShape.pill, color = BlueLight.copy(alpha = 0.15f)) { comingSoonLabel() }
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Smart Messages",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Card(modifier = Modifier.fillMaxWidth(), shape = AppShape.card) { featureHighlights() }
        Spacer(Modifier.height(24.dp))
        Button(onClick = onBack, shape = AppShape.pill, content = returnToCallsContent)
    }
}

/** One feature on the way: a bold title over a one-line description. */
@Composable
internal fun FeatureHighlightRow(title: String, description: String) {
    Column {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        Text(
            description,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

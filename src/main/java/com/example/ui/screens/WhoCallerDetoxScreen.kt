/*
 * Shows a coming-soon placeholder screen for WhoCaller Detox, styled in one of two looks chosen by
 * WhoCallerThemeStyle.isTron(). While the screen stays composed, a running-cost meter runs under
 * the key "WHO_CALLER_DETOX": it starts when the screen enters composition and stops when it
 * leaves. The same key and the screen's open time go to PersonalRunningCostLine. The system back
 * gesture, the toolbar arrow and the Close button all end in the single onBack callback.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.GlassmorphicCard
import com.example.ui.components.ComingSoonPill
import com.example.ui.components.TronHudBackground
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronAmber
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody
import com.example.util.FeatureUsageTracker

/**
 * WhoCaller Detox — coming-soon placeholder screen.
 *
 * While the screen is shown it runs the personal local running-cost meter via [FeatureUsageTracker].
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun WhoCallerDetoxScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // With enabled fixed to true, the system back gesture always goes to onBack while this screen
    // is composed, just as the arrow and Close button do.
    BackHandler(enabled = true) { onBack() }

    // Personal on-device running-cost meter, started on enter and stopped on leave.
    val context = LocalContext.current
    // remember keeps this timestamp fixed across recompositions, so PersonalRunningCostLine always
    // gets the time the screen first appeared. It is taken again only if the screen leaves
    // composition and comes back.
    val openedAt = remember { System.currentTimeMillis() }
    // The Unit key never changes, so the start call runs once on entering composition and
    // onDispose runs once on leaving. Recomposition does not restart the meter.
    DisposableEffect(Unit) {
        // The key string must match the one passed to stopLocalMeter and to
        // PersonalRunningCostLine. The third argument is a readable label.
        FeatureUsageTracker.startLocalMeter(context, "WHO_CALLER_DETOX", "WhoCaller Detox")
        onDispose {
            // This runs when the screen leaves composition, for example after onBack navigates
            // away.
            FeatureUsageTracker.stopLocalMeter(context, "WHO_CALLER_DETOX")
        }
    }

    // This one flag picks every themed branch below: background, container colours, title widget,
    // icon tint and card neon.
    val tron = WhoCallerThemeStyle.isTron()

    // The Box draws the HUD background first, so it sits behind the Scaffold. It can only show
    // through because the Scaffold and top bar are transparent in the tron look.
    Box(modifier = modifier.fillMaxSize()) {
        if (tron) {
            TronHudBackground(modifier = Modifier.fillMaxSize())
        }
    // In the tron look the container is transparent so the HUD background stays visible. Otherwise
    // it uses the surface colour, as the top bar does.
    Scaffold(
        containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface,
        topBar = {
            TopAppBar(
                title = {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The icon is decorative, so it has no content description. The title text
                        // beside it carries the meaning.
                        TronIcon(
                            imageVector = Icons.Default.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // The tron look uses an upper-case title with a neon glow. The plain look
                        // uses a bold titleMedium title.
                        if (tron) {
                            TronNeonText(
                                text = "WHO CALLER DETOX",
                                color = TronText,
                                glowColor = TronGold,
                                style = TronType.displayName.copy(
                                    fontSize = 15.sp,
                                    letterSpacing = 1.2.sp
                                ),
                                glowRadius = 8.dp
                            )
                        } else {
                            Text(
                                "WhoCaller Detox",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBack) {
                        // "Back" is the accessibility label for the only navigation control in the
                        // bar.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppTokens.Spacing.screenH),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Card.gap)
        ) {
            // spacedBy puts AppTokens.Card.gap only between children. So the top edge gets just
            // this sm spacer, and one gap separates it from the pill row.
            Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Inside a full-width Row, the pill keeps its own width and sits at the start edge
                // instead of stretching.
                ComingSoonPill("Coming soon")
            }

            // The key and openedAt are the same values used by the meter calls above, which ties
            // this line to that meter.
            PersonalRunningCostLine("WHO_CALLER_DETOX", "Quiet hours running", openedAt)

            // The amber neon is passed only in the tron look. Null leaves the card in its plain
            // style.
            GlassmorphicCard(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShape.card,
                color = if (tron) TronAmber else null,
                contentPadding = PaddingValues(
                    horizontal = AppTokens.Card.paddingH,
                    vertical = AppTokens.Card.paddingV
                )
            ) {
                Text(
                    text = "A quiet break from the apps that pull you in",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = AppTokens.Type.titleSm,
                    fontWeight = FontWeight.Bold
                )
                // The spacers inside the card set its vertical rhythm: xs between the text blocks
                // and md before the button.
                Spacer(modifier = Modifier.height(AppTokens.Spacing.xs))
                Text(
                    text = "Choose the apps that should take a break, choose how long the break lasts, and WhoCaller brings you back the moment you open one of them.",
                    color = if (tron) TronTextBody else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = AppTokens.Type.bodyMd)
                )
                Spacer(modifier = Modifier.height(AppTokens.Spacing.xs))
                Text(
                    text = "We are putting the finishing touches on it. It is not ready yet, and we would rather tell you that plainly than hand you something half working.",
                    color = if (tron) TronTextBody else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = AppTokens.Type.bodyMd)
                )

                Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
                // Close has the same effect as back, so the placeholder can be left from inside
                // the card.
                Button(
                    onClick = onBack,
                    shape = AppShape.pill,
                    modifier = Modifier.heightIn(min = AppTokens.Spacing.touchTargetMin)
                ) {
                    Text("Close")
                }
            }
            // This spacer leaves room below the card at the end of the scroll. spacedBy also adds
            // one gap before it.
            Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
        }
    }
    }
}

/*
 * Shows a modal consent dialog that lists what this phone will share with a family circle, and
 * lets the accept callback run only after a checkbox is ticked. One piece of local state,
 * consented, drives three things: the checkbox, the highlight behind it, and whether the accept
 * button is enabled. The private ConsentFeatureRow lays out each icon, title and description entry
 * in the list. The dialog never closes itself; the caller gets onAccept or onDecline and must stop
 * composing it.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurface

/**
 * Consent dialog that asks the user to agree to sharing calls, messages and
 * location with their family circle.
 *
 * The accept button only works once the consent checkbox is ticked.
 *
 * [memberName] — display label for the household member; shown in the
 * "What your family will be able to see" header.
 */
@Composable
fun FamilyShieldConsentDialog(
    memberName: String = "Family Member",
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Starts false every time the dialog enters composition. It lives only while this call stays
    // composed, so the user must tick again each time the dialog is shown.
    var consented by remember { mutableStateOf(false) }

    // The empty dismiss lambda makes a back press or an outside tap do nothing. Only the two
    // buttons lead anywhere. Turning off the platform default width lets the box below span the
    // screen, minus its own 16.dp margin.
    Dialog(
        onDismissRequest = { /* must take action */ },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The theme check picks both the clip shape and the painted surface. Both branches clip
        // and paint with the same shape, so the background never bleeds past the clipped edge. The
        // themed branch passes 14.dp to both the cut shape and the plate.
        val isTron = WhoCallerThemeStyle.isTron()
        // Modifier order matters here. Padding comes before clip, so the 16.dp margin stays
        // outside the clipped and painted area. The test tag covers the whole dialog card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .testTag("family_consent_dialog")
                .clip(if (isTron) TronCutShape(14.dp) else AppShape.sheet)
                .then(
                    if (isTron) Modifier.tronRadiantPlate(
                        radius = 14.dp,
                        backgroundColor = TronSurface,
                        baseBorderColor = TronGold,
                        highlightBorderColor = TronGoldBright,
                    )
                    else Modifier.background(
                        MaterialTheme.colorScheme.surface,
                        AppShape.sheet,
                    ),
                ),
        ) {
            // The padding sits outside verticalScroll, so content scrolls inside a fixed 20.dp
            // inset. Scrolling keeps the long texts and both buttons reachable on short screens or
            // with large font settings.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 52.dp circular badge tinted with the tertiary color at 15% alpha. The icon's
                // content description is null because the title text below carries the meaning.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    TronIcon(
                        icon = Icons.Default.Shield,
                        contentDescription = null,
                        modifier = Modifier.size(AppTokens.Icon.xl),
                        tint = MaterialTheme.colorScheme.tertiary,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "Sharing with your family",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold,
                    ),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Please read this before you say yes",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(14.dp))

                // An inner panel that holds the feature list. Clip, then background, then padding:
                // the fill takes the button shape, and the 12.dp padding sits inside it. spacedBy
                // puts 8.dp between every child, including the divider and the closing note.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AppShape.button)
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // memberName is interpolated as given. If the caller omits it, the header
                    // reads "(Family Member)".
                    Text(
                        "What your family will be able to see ($memberName):",
                        fontSize = AppTokens.Type.labelMd,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // The five entries are fixed literals and always appear in this order. None of
                    // them depends on memberName or on the consent state.
                    ConsentFeatureRow(
                        icon = Icons.Default.Phone,
                        title = "Your call history",
                        description = "Who called you, when they called, and how long you talked. Your family can see this for one year.",
                    )
                    ConsentFeatureRow(
                        icon = Icons.AutoMirrored.Filled.Message,
                        title = "Your messages",
                        description = "Who wrote to you and what they said. Your family can read this for one year, so they can help when something looks wrong.",
                    )
                    ConsentFeatureRow(
                        icon = Icons.Default.LocationOn,
                        title = "Where you are",
                        description = "Your live location, the place you are at, and how much battery you have left, shared with the people in your family circle.",
                    )
                    ConsentFeatureRow(
                        icon = Icons.Default.Alarm,
                        title = "Alarms your family sets for you",
                        description = "Wake-up times, medicine reminders and prayer alarms that your family sets for you arrive on this phone and ring here.",
                    )
                    ConsentFeatureRow(
                        icon = Icons.Default.Security,
                        title = "Your privacy",
                        description = "Everything shared here is protected with bank-grade encryption. Only the people in your family circle, and only with your family code, can open it. It is never sold to anyone.",
                    )
                    // The divider at half alpha separates the list of shared items from the
                    // declaration about who may accept.
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                    )
                    Text(
                        "By accepting, you confirm that you are a parent, a legal guardian, or a family member who has been asked to agree to this, and you are happy for this phone to share the things listed above.",
                        fontSize = AppTokens.Type.labelMd,
                        lineHeight = 15.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                Spacer(Modifier.height(14.dp))

                // The row background reads consented, so ticking the box recomposes it. The row
                // switches from the plain surface to the tertiary color at 12% alpha, which gives
                // visible feedback beyond the checkmark.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AppShape.chip)
                        .background(
                            if (consented) MaterialTheme.colorScheme.tertiary.copy(alpha = 0.12f)
                            else MaterialTheme.colorScheme.surface,
                        )
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the checkbox toggles consent. The row and its label have no click
                    // handler, so tapping the text does nothing. Unticking writes false back and
                    // disables the accept button again.
                    Checkbox(
                        checked = consented,
                        onCheckedChange = { consented = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = MaterialTheme.colorScheme.tertiary,
                        ),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "I have read this and I agree to share my calls, messages and location with my family circle.",
                        fontSize = AppTokens.Type.labelMd,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 14.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Decline / accept buttons; accept only acts once consent is ticked
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Always enabled, whatever the consent state. It calls onDecline directly and
                    // leaves consented untouched.
                    OutlinedButton(
                        onClick = onDecline,
                        shape = AppShape.thumbnail,
                        modifier = Modifier.weight(1f).height(AppTokens.Button.height),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                    ) {
                        Text(
                            "I don't Agree",
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = AppTokens.Type.labelMd,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                    }
                    // Accept is gated twice: enabled follows consented, and the click lambda
                    // checks it again. onAccept therefore cannot run with the box unticked. The
                    // weights 1 and 1.4 split the width left after the 10.dp gap. On a 300.dp row,
                    // 290.dp remains: about 120.8.dp goes to decline and 169.2.dp to accept.
                    Button(
                        onClick = { if (consented) onAccept() },
                        enabled = consented,
                        shape = AppShape.thumbnail,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.tertiary,
                        ),
                        modifier = Modifier.weight(1.4f).height(AppTokens.Button.height),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                    ) {
                        Text(
                            "I Agree and Join",
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = AppTokens.Type.labelMd,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one shared-item entry: a fixed-size icon circle, an 8.dp gap, and a title and
 * description stacked in a column. Top alignment keeps the icon level with the title when the
 * description wraps over several lines.
 */
@Composable
private fun ConsentFeatureRow(icon: ImageVector, title: String, description: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(AppTokens.Icon.lg)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // The 13.dp glyph is centered inside a circle sized by AppTokens.Icon.lg and tinted
            // primary on primaryContainer. It is decorative, so it has no content description.
            TronIcon(
                icon = icon,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column all the width left after the icon and spacer. Long
        // descriptions wrap inside it instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                fontSize = AppTokens.Type.labelMd,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The description uses the smaller labelSm size with a 13.sp line height. This keeps
            // the longest entries compact inside the scrolling panel.
            Text(
                description,
                fontSize = AppTokens.Type.labelSm,
                lineHeight = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

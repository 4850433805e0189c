/*
 * Shows a scrolling settings screen for the call-screening agent and persists it through
 * SpideyAiEngine. On first composition it loads the stored config once, then copies each field
 * into its own Compose state variable, and every control reads and writes those variables. The
 * local saveAllSettings function reads all of them at call time, builds one SpideyConfig and
 * writes it in a coroutine. Toggles and persona taps save at once, while text fields only change
 * state until a save path runs. Each visual element branches first on the Tron theme, then on dark
 * or light, to pick colors and components.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronHudCaption
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonButton
import com.example.ui.components.TronNeonText
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.util.SpideyAiEngine
import kotlinx.coroutines.launch

@Composable
fun SpideyAiSettingsScreen(
    onNavigateBack: () -> Unit,
    onStartTestCall: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same context is passed to both loadConfig and saveConfig, so reads and writes go through
    // one Android context.
    val context = LocalContext.current
    // Captured once per composition and used only inside saveAllSettings, so every save path gives
    // the same long-press feedback.
    val hapticFeedback = LocalHapticFeedback.current
    // This scope is tied to this composable's place in the composition; saveAllSettings launches
    // its write here instead of blocking the click handler.
    val scope = rememberCoroutineScope()
    // Remembered so the scroll offset survives recompositions caused by typing or toggling.
    val scrollState = rememberScrollState()

    // State holders
    val initialConfig = remember { SpideyAiEngine.loadConfig(context) }
    // initialConfig sits inside remember, so loadConfig runs only when the screen first enters
    // composition. Each mutableStateOf below is also remembered, so later recompositions never
    // reset edits back to the stored values.
    var agentEnabled by remember { mutableStateOf(initialConfig.isEnabled) }
    // Holds one persona key string; the persona cards compare it against their own keys, so at
    // most one card shows as selected. A stored key that matches no card leaves none selected.
    var currentPersona by remember { mutableStateOf(initialConfig.persona) }
    // userName, companyName and customInstructions change on every keystroke but are written to
    // storage only when saveAllSettings runs: from a toggle, a persona tap or either action
    // button.
    var userName by remember { mutableStateOf(initialConfig.userName) }
    var userRole by remember { mutableStateOf(initialConfig.userRole) }
    var companyName by remember { mutableStateOf(initialConfig.companyName) }
    var customInstructions by remember { mutableStateOf(initialConfig.customInstructions) }
    var autoScreenUnsaved by remember { mutableStateOf(initialConfig.autoScreenUnsaved) }
    var autoBlockScams by remember { mutableStateOf(initialConfig.autoBlockScams) }

    // Persists every setting currently shown on the screen.
    fun saveAllSettings() {
        // Fires on every save, so each switch flip and each persona tap also gives haptic
        // feedback, not just the Save button.
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        // Arguments are positional, so their order must match the constructor's parameter order.
        // Swapping two String values such as userName and userRole would still compile but would
        // store them in each other's fields.
        val config = SpideyAiEngine.SpideyConfig(
            agentEnabled, currentPersona, userName, userRole,
            companyName, customInstructions, autoScreenUnsaved, autoBlockScams,
            initialConfig.googleAuthEmail
        )
        // launch returns at once, so the caller keeps running while the write is in progress.
        scope.launch { SpideyAiEngine.saveConfig(context, config) }
    }

    // Both flags are read once per composition and drive every color choice below; isTron always
    // wins over isDark.
    val isDark = AppTokens.isDark()
    val isTron = WhoCallerThemeStyle.isTron()

    // Checks Tron first, then dark. With isTron false and isDark true, screenBg is
    // Color(0xFF070D18). With both false it uses the Material background. In Tron it is
    // transparent so whatever is drawn behind this screen shows through.
    val screenBg = if (isTron) Color.Transparent
                   else if (isDark) Color(0xFF070D18)
                   else MaterialTheme.colorScheme.background
    // Primary text color for titles and field text outside the Tron components.
    val contentColor = if (isTron) com.example.ui.theme.TronText
                       else if (isDark) Color.White
                       else Color(0xFF0F172A)
    // Secondary color for captions and descriptions. It is also reused for the unselected radio
    // ring and the checked switch colors further down.
    val mutedTextColor = if (isTron) com.example.ui.theme.TronTextSecondary
                         else Color(if (isDark) 0xFF94A3B8 else 0xFF64748B)
    // Used as the border of unselected persona cards, the inactive status card, the defense card
    // and unfocused text fields, so one value keeps those outlines consistent.
    val surfaceColor = if (isTron) com.example.ui.theme.TronSurfaceVariant
                       else Color(if (isDark) 0xFF1E293B else 0xFFE2E8F0)

    // The background is drawn before the status and navigation bar padding, so it fills behind the
    // system bars while the content is inset from them.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(screenBg)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // Padding comes after verticalScroll, so it belongs to the scrolled content: the 12.dp top
        // and bottom gaps scroll away with it instead of staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // Screen header
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Navigation is left to the caller; going back does not save, so unsaved text
                // edits are not written.
                IconButton(onClick = onNavigateBack) {
                    TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = contentColor)
                }
                // Gap between the back button and the title block.
                Spacer(Modifier.width(8.dp))
                // weight(1f) lets the title column take all width left over after the back button.
                Column(modifier = Modifier.weight(1f)) {
                    // Tron mode draws the title with the neon glow component and extra bottom
                    // padding; other modes use a plain Text with the same size and weight.
                    if (isTron) {
                        TronNeonText(
                            text = "🕷️ Spidey AI Telephony Radar",
                            color = com.example.ui.theme.TronGold,
                            glowColor = com.example.ui.theme.TronGoldBright,
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontSize = 18.sp.fluid(),
                                fontWeight = FontWeight.Bold
                            ),
                            modifier = Modifier.padding(bottom = 12.dp)
                        )
                    } else {
                        Text(
                            "🕷️ Spidey AI Telephony Radar",
                            color = contentColor,
                            fontSize = 18.sp.fluid(),
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Subtitle is shared by both theme branches and always uses the muted color.
                    Text(
                        "Call Shield & Spider-Sense Screening",
                        color = mutedTextColor,
                        fontSize = 11.5.sp
                    )
                }
            }

            // Separates the header from the agent status card.
            Spacer(Modifier.height(14.dp))

            // Agent status card; highlighted while the agent is enabled
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (isTron) Modifier.tronRadiantPlate(16.dp) else Modifier),
                shape = AppShape.card,
                colors = CardDefaults.cardColors(
                    containerColor = if (isTron) Color.Transparent
                                     else if (agentEnabled) (if (isDark) Color(0xFF0F172A) else Color(0xFFF0FDF4))
                                     else Color(if (isDark) 0xFF1E1B18 else 0xFFF8FAFC)
                ),
                border = if (isTron) null else BorderStroke(
                    1.dp,
                    if (agentEnabled) Color(if (isDark) 0xFF38BDF8 else 0xFF10B981).copy(alpha = 0.4f)
                    else surfaceColor
                )
            ) {
                // Contents of the status card: the container and border above switch look with
                // agentEnabled. For example, with agentEnabled true, isDark false and isTron
                // false, the container is Color(0xFFF0FDF4) and the border is Color(0xFF10B981) at
                // 0.4 alpha.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) pushes the switch to the right edge however long the status text
                    // is.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Spidey AI Call Agent",
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp,
                            color = contentColor
                        )
                        // The status line follows agentEnabled directly, so it updates as soon as
                        // the switch changes, before the save finishes.
                        Text(
                            if (agentEnabled) "Active, screening incoming calls" else "Disabled",
                            fontSize = 11.sp,
                            color = mutedTextColor
                        )
                    }
                    // The new value is assigned before saveAllSettings is called, because the save
                    // reads the state variables when it runs. In the opposite order the stored
                    // config would hold the old value, one flip behind the screen.
                    Switch(
                        checked = agentEnabled,
                        onCheckedChange = {
                            agentEnabled = it
                            saveAllSettings()
                        }
                    )
                }
            }

            // Separates the status card from the persona section.
            Spacer(Modifier.height(16.dp))

            // Spider-Sense persona
            if (isTron) {
                // Tron mode uses its HUD caption; the other branch draws the same label as bold,
                // letter-spaced muted text.
                TronHudCaption("SPIDER-SENSE PERSONA", color = com.example.ui.theme.TronGold)
            } else {
                Text(
                    "SPIDER-SENSE PERSONA",
                    color = mutedTextColor,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            }
            // Gap between the section caption and the first persona card.
            Spacer(Modifier.height(8.dp))

            // Persona selectables
            val personaList = listOf(
                Triple("SPIDER_SENSE", "Spider-Sense Intuition", "Predictive alert warning of caller intent before you pick up"),
                Triple("GUARDIAN", "Guardian Shield", "Strict defense, rejects robocallers & aggressive sales"),
                Triple("FRIENDLY", "Friendly Assistant", "Warm, natural receptionist taking messages politely"),
                Triple("CONCISE", "Hyper-Concise", "Lightning fast, 1-sentence answers with zero delay")
            )

            // Each Triple is destructured in order: key, title, desc. Only key is compared with
            // and stored into currentPersona. title and desc are only displayed, so renaming them
            // does not affect saved configs.
            personaList.forEach { (key, title, desc) ->
                val isSelected = currentPersona == key
                // Accent for the selected radio circle. It is always Color(0xFF0284C7) outside
                // Tron, whatever the dark setting.
                val accentColor = if (isTron) com.example.ui.theme.TronGold else Color(0xFF0284C7)

                // Selection changes the card's look by theme. In Tron the plate's border and glow
                // colors switch. Otherwise the container and border colors switch, with the border
                // Color(0xFF0284C7) when selected and surfaceColor when not.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .then(
                            if (isTron) Modifier.tronRadiantPlate(
                                14.dp,
                                baseBorderColor = if (isSelected) com.example.ui.theme.TronGoldBright else com.example.ui.theme.TronGold,
                                highlightBorderColor = if (isSelected) com.example.ui.theme.TronHotWhite else com.example.ui.theme.TronGoldBright
                            ) else Modifier
                        )
                        .clickable {
                            // Tapping a card sets the key and then saves, in that order for the
                            // same reason as the switches. Tapping the card that is already
                            // selected still triggers a save and haptic feedback.
                            currentPersona = key
                            saveAllSettings()
                        },
                    shape = AppShape.innerPanel,
                    colors = CardDefaults.cardColors(
                        containerColor = if (isTron) Color.Transparent
                                         else if (isSelected) Color(if (isDark) 0xFF1E293B else 0xFFE0F2FE)
                                         else if (isDark) Color(0xFF0F172A) else Color.White
                    ),
                    border = if (isTron) null else BorderStroke(
                        1.dp,
                        if (isSelected) Color(0xFF0284C7) else surfaceColor
                    )
                ) {
                    // Row layout: the radio-style circle, a fixed gap, then the text column
                    // filling the remaining width.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The circle is clipped before the background and given a border with the
                        // same CircleShape, so both fill and ring are round. A selected card gets
                        // a filled accent circle; an unselected one gets an empty ring in the
                        // muted color.
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(CircleShape)
                                .background(if (isSelected) accentColor else Color.Transparent)
                                .border(1.5.dp, if (isSelected) accentColor else mutedTextColor, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            if (isSelected) {
                                // The check icon is drawn only for the selected key; its 16.dp
                                // size fits inside the 24.dp circle.
                                TronIcon(Icons.Default.CheckCircle, null, Modifier.size(16.dp), tint = Color.White)
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // Selected titles use the gold color in Tron and the normal text color
                            // otherwise; the description below uses a body color in Tron and the
                            // muted color elsewhere.
                            if (isTron) {
                                TronNeonText(
                                    text = title,
                                    color = if (isSelected) com.example.ui.theme.TronGold else com.example.ui.theme.TronText,
                                    glowColor = com.example.ui.theme.TronGoldBright,
                                    style = MaterialTheme.typography.titleSmall.copy(
                                        fontSize = 13.5.sp.fluid(),
                                        fontWeight = FontWeight.Bold
                                    ),
                                    modifier = Modifier.padding(bottom = 8.dp)
                                )
                            } else {
                                Text(title, color = contentColor, fontSize = 13.5.sp.fluid(), fontWeight = FontWeight.Bold)
                            }
                            Text(
                                desc,
                                color = if (isTron) com.example.ui.theme.TronTextBody else mutedTextColor,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }

            // Separates the persona cards from the personal context fields.
            Spacer(Modifier.height(16.dp))

            // Personal context fields
            if (isTron) {
                // Same caption pattern as the persona section: HUD caption in Tron, bold
                // letter-spaced text otherwise.
                TronHudCaption("PERSONAL CONTEXT & INSTRUCTIONS", color = com.example.ui.theme.TronGold)
            } else {
                Text(
                    "PERSONAL CONTEXT & INSTRUCTIONS",
                    color = mutedTextColor,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            }
            // Gap between the caption and the name field.
            Spacer(Modifier.height(8.dp))

            // onValueChange only updates state and does not save. Typed text is lost if the user
            // goes back without a toggle, persona tap or button press.
            OutlinedTextField(
                value = userName,
                onValueChange = { userName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Your Name") },
                placeholder = { Text("e.g. Alex") },
                singleLine = true,
                shape = AppShape.innerPanel,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = if (isTron) com.example.ui.theme.TronGold else Color(0xFF0284C7),
                    unfocusedBorderColor = surfaceColor,
                    focusedTextColor = if (isTron) com.example.ui.theme.TronText else MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = if (isTron) com.example.ui.theme.TronTextBody else MaterialTheme.colorScheme.onSurface,
                    focusedLabelColor = if (isTron) com.example.ui.theme.TronGold else MaterialTheme.colorScheme.onSurfaceVariant,
                    unfocusedLabelColor = if (isTron) com.example.ui.theme.TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                    cursorColor = if (isTron) com.example.ui.theme.TronGold else Color(0xFF0284C7)
                )
            )
            // The three text fields share the same color setup, so a change to one usually has to
            // be copied to the others.
            Spacer(Modifier.height(8.dp))

            // Single-line like the name field; its value goes into the companyName slot of
            // SpideyConfig.
            OutlinedTextField(
                value = companyName,
                onValueChange = { companyName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Client / Business Name") },
                placeholder = { Text("e.g. Agent Spidey headquarters") },
                singleLine = true,
                shape = AppShape.innerPanel,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = if (isTron) com.example.ui.theme.TronGold else Color(0xFF0284C7),
                    unfocusedBorderColor = surfaceColor,
                    focusedTextColor = if (isTron) com.example.ui.theme.TronText else MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = if (isTron) com.example.ui.theme.TronTextBody else MaterialTheme.colorScheme.onSurface,
                    focusedLabelColor = if (isTron) com.example.ui.theme.TronGold else MaterialTheme.colorScheme.onSurfaceVariant,
                    unfocusedLabelColor = if (isTron) com.example.ui.theme.TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                    cursorColor = if (isTron) com.example.ui.theme.TronGold else Color(0xFF0284C7)
                )
            )
            Spacer(Modifier.height(8.dp))

            // Multi-line field that always shows at least 2 lines and grows to at most 4 visible
            // lines; longer text scrolls inside the field.
            OutlinedTextField(
                value = customInstructions,
                onValueChange = { customInstructions = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Custom Instructions") },
                placeholder = { Text("e.g. Always ask callers for the reason of their call") },
                singleLine = false,
                maxLines = 4,
                minLines = 2,
                shape = AppShape.innerPanel,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = if (isTron) com.example.ui.theme.TronGold else Color(0xFF0284C7),
                    unfocusedBorderColor = surfaceColor,
                    focusedTextColor = if (isTron) com.example.ui.theme.TronText else MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = if (isTron) com.example.ui.theme.TronTextBody else MaterialTheme.colorScheme.onSurface,
                    focusedLabelColor = if (isTron) com.example.ui.theme.TronGold else MaterialTheme.colorScheme.onSurfaceVariant,
                    unfocusedLabelColor = if (isTron) com.example.ui.theme.TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                    cursorColor = if (isTron) com.example.ui.theme.TronGold else Color(0xFF0284C7)
                )
            )

            // Separates the text fields from the defense toggles.
            Spacer(Modifier.height(16.dp))

            // Security scan & action toggles
            if (isTron) {
                // Same caption pattern as the earlier sections.
                TronHudCaption("CALL DEFENSE BEHAVIOR", color = com.example.ui.theme.TronGold)
            } else {
                Text(
                    "CALL DEFENSE BEHAVIOR",
                    color = mutedTextColor,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            }
            // Gap between the caption and the defense card.
            Spacer(Modifier.height(8.dp))

            // Holds both defense switches in one bordered panel; in Tron the radiant plate
            // replaces the border and container color.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (isTron) Modifier.tronRadiantPlate(16.dp) else Modifier),
                shape = AppShape.innerPanel,
                colors = CardDefaults.cardColors(
                    containerColor = if (isTron) Color.Transparent
                                     else if (isDark) Color(0xFF0F172A) else Color.White
                ),
                border = if (isTron) null else BorderStroke(1.dp, surfaceColor)
            ) {
                // Inner 12.dp padding applies to both toggle rows and the divider between them.
                Column(modifier = Modifier.padding(12.dp)) {
                    // Unsaved numbers audit toggle
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the long description wrap while keeping the switch at
                        // the row's right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "AI Screen Unsaved Callers",
                                fontWeight = FontWeight.Bold,
                                fontSize = 13.sp,
                                color = contentColor
                            )
                            Text(
                                "Spider-Sense scans risk, sentiment & spam trackers for unsaved idle numbers and sends post-call summary notes (even if declined).",
                                fontSize = 10.5.sp,
                                color = mutedTextColor
                            )
                        }
                        // Same assign-then-save order as the agent switch. Only the checked thumb
                        // and track colors are overridden here, both taken from mutedTextColor.
                        Switch(
                            checked = autoScreenUnsaved,
                            onCheckedChange = {
                                autoScreenUnsaved = it
                                saveAllSettings()
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = mutedTextColor,
                                checkedTrackColor = mutedTextColor.copy(alpha = 0.5f)
                            )
                        )
                    }

                    // Separates the two toggle rows with 8.dp of space above and below.
                    Divider(color = if (isTron || isDark) Color.White else surfaceColor, modifier = Modifier.padding(vertical = 8.dp), thickness = 0.5.dp)

                    // Auto block threat numbers toggle
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Mirrors the row above: title and description on the left, switch on the
                        // right.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Auto-Block High Scam Probabilities",
                                fontWeight = FontWeight.Bold,
                                fontSize = 13.sp,
                                color = contentColor
                            )
                            Text(
                                "When risk score exceeds 85%, Spider-Sense silently drops the call, records the rejection log, and notifies you.",
                                fontSize = 10.5.sp,
                                color = mutedTextColor
                            )
                        }
                        // Same assign-then-save order; it writes autoBlockScams, the last
                        // positional argument of SpideyConfig.
                        Switch(
                            checked = autoBlockScams,
                            onCheckedChange = {
                                autoBlockScams = it
                                saveAllSettings()
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = mutedTextColor,
                                checkedTrackColor = mutedTextColor.copy(alpha = 0.5f)
                            )
                        )
                    }
                }
            }

            // Separates the defense card from the action buttons.
            Spacer(Modifier.height(20.dp))

            // Save and test actions
            if (isTron) {
                // In Tron mode the two buttons are stacked full width with 10.dp between them;
                // other themes place them side by side.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Arguments are passed positionally: click handler, modifier, label, icon and
                    // color.
                    TronNeonButton(
                        { saveAllSettings() },
                        Modifier.fillMaxWidth(),
                        "Save Settings",
                        Icons.Default.Save,
                        com.example.ui.theme.TronGold
                    )
                    TronNeonButton(
                        {
                            // The config is built and its write launched before onStartTestCall
                            // runs, so the test call is started after the current screen values
                            // have been captured.
                            saveAllSettings()
                            onStartTestCall()
                        },
                        Modifier.fillMaxWidth(),
                        "Test Live Call",
                        Icons.Default.Phone,
                        com.example.ui.theme.TronRed
                    )
                }
            } else {
                // Both buttons take weight(1f), so they split the row width equally around the
                // 10.dp gap, at a fixed 46.dp height.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Same save path as the Tron Save button: haptic feedback, then an
                    // asynchronous write of every current value.
                    Button(
                        onClick = { saveAllSettings() },
                        modifier = Modifier.weight(1f).height(46.dp),
                        shape = AppShape.chip,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7))
                    ) {
                        Text("Save Settings")
                    }

                    Button(
                        onClick = {
                            saveAllSettings()
                            onStartTestCall()
                        },
                        modifier = Modifier.weight(1f).height(46.dp),
                        shape = AppShape.chip,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                    ) {
                        Text("Test Live Call")
                    }
                }
            }

            // Bottom space so the last buttons are not flush against the navigation bar inset when
            // scrolled to the end.
            Spacer(Modifier.height(30.dp))
        }
    }
}

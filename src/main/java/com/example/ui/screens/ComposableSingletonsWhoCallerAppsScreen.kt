/*
 * Holds the fixed text contents for buttons and badges on the who-caller apps screen, as
 * composable lambdas stored in one internal object. Values typed RowScope.() -> Unit fit Material3
 * button content slots, which lay out their content inside a Row. The plain () -> Unit values are
 * badge labels for slots that have no receiver. Because the object is initialized once, each val
 * keeps the same lambda instance for the life of the process, so a caller passes an unchanging
 * reference on every recomposition. None of the values hold state, and they can be read in any
 * order.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.TronAmber

// Shared button labels and badge texts for WhoCallerAppsScreen

internal object ComposableSingletonsWhoCallerAppsScreen {
    /**
     * The size goes through fluid with 11.5.sp, unlike the later single-word labels, which use the
     * fixed AppTokens.Type.labelMd token; maxLines = 1 stops this label from wrapping in a narrow
     * button.
     */
    val turnOffLambda: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Turn off", fontSize = fluid(11.5.sp), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, maxLines = 1) }
    /**
     * The embedded newline forces a break after the first word, and maxLines = 2 matches that. A
     * lineHeight of 13.sp against an 11.5.sp font keeps the pair compact, at about 26.sp of text
     * height for the two lines. A third line would be cut off at two.
     */
    val findNearbyLambda: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Find\nnearby", fontSize = fluid(11.5.sp), fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold, textAlign = androidx.compose.ui.text.style.TextAlign.Center, lineHeight = 13.sp, softWrap = true, maxLines = 2) }
    /**
     * The padding is set on the Text itself, so whatever container hosts the badge gets a 6 dp
     * side and 2 dp top and bottom inset around the 9.sp text. The color comes from the theme
     * value GoldPrimary.
     */
    val rewardLambda: (@Composable () -> Unit) =
        { androidx.compose.material3.Text("REWARD", modifier = androidx.compose.ui.Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = GoldPrimary, fontSize = 9.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold) }
    /**
     * Uses the same two-line layout as the find nearby label, with the break after the first word.
     */
    val luckyScratchLambda: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Lucky\nScratch", fontSize = fluid(11.5.sp), fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold, textAlign = androidx.compose.ui.text.style.TextAlign.Center, lineHeight = 13.sp, softWrap = true, maxLines = 2) }
    /**
     * Uses the same badge layout as the reward badge, but its color is a literal ARGB value rather
     * than a theme token, so theme changes do not reach it.
     */
    val discoLambda: (@Composable () -> Unit) =
        { androidx.compose.material3.Text("DISCO", modifier = androidx.compose.ui.Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = androidx.compose.ui.graphics.Color(0xFFFF007F), fontSize = 9.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold) }
    /**
     * From here on, button labels use AppTokens.Type.labelMd and set no maxLines, so longer text
     * could wrap inside the button's Row.
     */
    val partyLambda: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Party", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    /**
     * chatLambda1 and chatLambda2 render identical text but are separate instances, so editing one
     * changes only the call sites that read that val.
     */
    val chatLambda1: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Chat", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    /**
     * openLambda1 through openLambda8 are likewise identical and independent of each other.
     */
    val openLambda1: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Open", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    val openLambda2: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Open", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    val chatLambda2: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Chat", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    val openLambda3: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Open", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    val openLambda4: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Open", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    val setLambda: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Set", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    val setupLambda: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Setup", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    val openLambda5: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Open", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    val openLambda6: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Open", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    /**
     * The badges from here on use a smaller 5 dp by 1.5 dp inset and the AppTokens.Type.micro
     * size. softWrap = false with maxLines = 1 keeps each label on a single line, so a wide label
     * overflows instead of growing the badge to two lines. The count is part of the literal string
     * and is never computed.
     */
    val liveLambda: (@Composable () -> Unit) =
        { androidx.compose.material3.Text("LIVE 9K", modifier = androidx.compose.ui.Modifier.padding(horizontal = 5.dp, vertical = 1.5.dp), color = IndigoLight, fontSize = AppTokens.Type.micro, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold, softWrap = false, maxLines = 1) }
    val openLambda7: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Open", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    /**
     * The color comes from the theme value TronAmber; the layout matches the badge above.
     */
    val gameLambda: (@Composable () -> Unit) =
        { androidx.compose.material3.Text("GAME", modifier = androidx.compose.ui.Modifier.padding(horizontal = 5.dp, vertical = 1.5.dp), color = TronAmber, fontSize = AppTokens.Type.micro, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold, softWrap = false, maxLines = 1) }
    val playLambda: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Play", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    /**
     * This literal ARGB color is shared with the gemini badge below, so the two must be edited
     * together to stay matched.
     */
    val proCommLambda: (@Composable () -> Unit) =
        { androidx.compose.material3.Text("PRO COMM", modifier = androidx.compose.ui.Modifier.padding(horizontal = 5.dp, vertical = 1.5.dp), color = androidx.compose.ui.graphics.Color(0xFF6366F1), fontSize = AppTokens.Type.micro, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold, softWrap = false, maxLines = 1) }
    val learnLambda: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Learn", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    /**
     * This literal color is also used by the wellness badge.
     */
    val encryptedLambda: (@Composable () -> Unit) =
        { androidx.compose.material3.Text("ENCRYPTED", modifier = androidx.compose.ui.Modifier.padding(horizontal = 5.dp, vertical = 1.5.dp), color = androidx.compose.ui.graphics.Color(0xFF10B981), fontSize = AppTokens.Type.micro, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold, softWrap = false, maxLines = 1) }
    val openLambda8: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Open", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    /**
     * Another literal color, with the shared micro badge layout.
     */
    val gpsMapLambda: (@Composable () -> Unit) =
        { androidx.compose.material3.Text("GPS MAP", modifier = androidx.compose.ui.Modifier.padding(horizontal = 5.dp, vertical = 1.5.dp), color = androidx.compose.ui.graphics.Color(0xFF0071E3), fontSize = AppTokens.Type.micro, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold, softWrap = false, maxLines = 1) }
    /**
     * Run, Track and Scan follow the standard labelMd button label.
     */
    val runLambda: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Run", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    val wellnessLambda: (@Composable () -> Unit) =
        { androidx.compose.material3.Text("WELLNESS", modifier = androidx.compose.ui.Modifier.padding(horizontal = 5.dp, vertical = 1.5.dp), color = androidx.compose.ui.graphics.Color(0xFF10B981), fontSize = AppTokens.Type.micro, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold, softWrap = false, maxLines = 1) }
    val trackLambda: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Track", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    val geminiLambda: (@Composable () -> Unit) =
        { androidx.compose.material3.Text("GEMINI AI", modifier = androidx.compose.ui.Modifier.padding(horizontal = 5.dp, vertical = 1.5.dp), color = androidx.compose.ui.graphics.Color(0xFF6366F1), fontSize = AppTokens.Type.micro, fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold, softWrap = false, maxLines = 1) }
    /**
     * Like the other button labels, this one sets no color, so it takes the content color that the
     * enclosing scope provides.
     */
    val scanLambda: (@Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
        { androidx.compose.material3.Text("Scan", fontSize = AppTokens.Type.labelMd, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
}

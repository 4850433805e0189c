/*
 * Builds the screen for adding a new place or editing an existing one, with a top bar whose look
 * switches between a glowing Tron style and the plain Material style. The composable holds no
 * state of its own: field values and the enabled flag come in as parameters, and every edit,
 * confirm, delete or back action goes out through callbacks, so the caller owns and updates the
 * data. The theme check is made once and reused by the top bar and the body, so both show the same
 * style. Here isAdd only picks the title text; it is also passed on to the body.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronText

// Place editor: scaffold with a top bar (title and back button); the body is built by the content lambda.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LocationManagerEditor(
    isAdd: Boolean,
    placeName: String,
    address: String,
    latitude: String,
    longitude: String,
    isEnabled: Boolean,
    onNameChange: (String) -> Unit,
    onAddressChange: (String) -> Unit,
    onLatitudeChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onLongitudeChange: (String) -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit
) {
    // Read once per composition and shared by every color choice below. Under Tron, both
    // containers become transparent so whatever is drawn behind the screen shows through.
    val isTron = WhoCallerThemeStyle.isTron()
    // The padding values given to the content lambda include the top bar's height, and they are
    // passed on as the body's last argument.
    Scaffold(
        containerColor = if (isTron) Color.Transparent else MaterialTheme.colorScheme.surface,
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A null content description marks this icon as decorative, so screen
                        // readers skip it and read only the title. It is tinted gold under Tron
                        // and primary otherwise.
                        TronIcon(
                            Icons.Default.LocationOn,
                            null,
                            tint = if (isTron) tronGoldBright else MaterialTheme.colorScheme.primary,
                            size = AppTokens.Icon.md
                        )
                        Spacer(Modifier.width(AppTokens.Spacing.sm))
                        if (isTron) {
                            // The Tron title is uppercase with an 8 dp glow. Its style copies the
                            // display-name style but changes only the size to 16 sp and the letter
                            // spacing to 1.2 sp.
                            TronNeonText(
                                text = if (isAdd) "ADD A PLACE" else "EDIT PLACE",
                                color = tronText, glowColor = tronGold,
                                style = TronType.displayName.copy(
                                    fontSize = 16.sp,
                                    letterSpacing = 1.2.sp
                                ),
                                glowRadius = 8.dp
                            )
                        } else {
                            // The plain title uses sentence case in bold medium-title type.
                            Text(
                                text = if (isAdd) "Add a place" else "Edit place",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // This icon needs the "Back" description because it is the button's only
                        // content, so it is all that accessibility can announce.
                        TronIcon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            "Back"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (isTron) Color.Transparent else MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { paddingValues ->
        LocationManagerEditorLambda1(
            isTron,
            onConfirm,
            isEnabled,
            onDelete,
            onBack,
            placeName,
            onNameChange,
            longitude,
            address,
            onAddressChange,
            latitude,
            onLatitudeChange,
            onLongitudeChange,
            isAdd,
            paddingValues
        )
    }
}

/*
 * Holds fixed composable content blocks for the contact cam scanner dialog: icons and text for
 * buttons, text-field labels and placeholders. Each block is a single val built once, so every
 * caller that passes it gets the same lambda instance rather than a new one. None of them reads or
 * captures state, so sharing one instance gives the same result as building the content each time.
 * Blocks typed with a RowScope receiver fit button-style row slots, and blocks with no receiver
 * fit label and placeholder slots.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Rotate90DegreesCw
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AppTokens

// Stateless composable lambdas shared by the contact cam scanner dialog.
object ComposableSingletonsContactCamScannerDialogKt {

    /**
     * This block shows only an icon, so "Close" is passed as the content description to give
     * assistive tools a label.
     */
    internal val closeIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Close, "Close")
    }

    /**
     * The three source choices share one layout: a 16dp icon with a null description because the
     * text beside it already names the action, then a 5dp gap, then 11.5sp bold text.
     */
    internal val liveCameraRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.CameraAlt, null, Modifier.size(16.dp))
        Spacer(Modifier.width(5.dp))
        Text("Live Camera", fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
    }

    internal val galleryRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Image, null, Modifier.size(16.dp))
        Spacer(Modifier.width(5.dp))
        Text("Gallery", fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
    }

    internal val filesRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Folder, null, Modifier.size(16.dp))
        Spacer(Modifier.width(5.dp))
        Text("Files / PDF", fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Plain text with the RowScope receiver, so it fits the same row slot as the icon-and-text
     * blocks.
     */
    internal val chooseFromGalleryLabel: @Composable RowScope.() -> Unit = {
        Text("Choose from gallery")
    }

    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        Text("Got it")
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("Back", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * At 28dp this icon is larger than the others and has no text beside it, so it gets its own
     * content description.
     */
    internal val takePhotoIcon: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.CameraAlt, "Take the photo", Modifier.size(28.dp))
    }

    /**
     * This block has the same content as the one at 84, but they are separate values, so editing
     * one leaves the other unchanged.
     */
    internal val turnRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Rotate90DegreesCw, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Turn", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * The 12sp rows use a 6dp gap, and this row uses Bold while its siblings use SemiBold.
     */
    internal val cropToPageRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Crop, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Crop to the page", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    internal val adjustCornersRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Crop, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Adjust the corners", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val cropStepTurnRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Rotate90DegreesCw, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Turn", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Labels use the AppTokens.Type.labelSm size, while the placeholder blocks keep the default
     * text style.
     */
    internal val documentTitleLabel: @Composable () -> Unit = {
        Text("Document Title", fontSize = AppTokens.Type.labelSm)
    }

    internal val documentTitlePlaceholder: @Composable () -> Unit = {
        Text("e.g., Electricity Bill, Client Contract, ID Card")
    }

    internal val memoLabel: @Composable () -> Unit = {
        Text("Memo / Notes (Optional)", fontSize = AppTokens.Type.labelSm)
    }

    internal val memoPlaceholder: @Composable () -> Unit = {
        Text("Add any remarks or amount details...")
    }

    /**
     * The save row uses a larger 18dp icon, an 8dp gap and the AppTokens.Type.labelLg text size.
     */
    internal val saveDocumentRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Save, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            "Save Scanned Document to Profile",
            fontSize = AppTokens.Type.labelLg,
            fontWeight = FontWeight.Bold
        )
    }
}

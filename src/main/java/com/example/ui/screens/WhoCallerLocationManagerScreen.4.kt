/*
 * Private helpers for a location manager screen: opening a maps app for a typed point or name,
 * filling the form with the phone's current location, handling Back, and drawing the top bar. They
 * share MutableState holders that the caller creates and passes in: the label, latitude and
 * longitude texts, a form problem, a working flag and the editing state. Typed text always goes
 * through LocationManagerValidation before a map request is built. The current-location read runs
 * in a coroutine and raises the working flag around it. Back closes an open editor before it
 * leaves the screen.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.ConsoleNote
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronText
import com.example.util.LocationShareHelper
import com.example.util.SafeLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Log tag for the SafeLog warnings below.
 */
private const val TAG = "LocationManager"

/**
 * Opens a maps app at the typed point, or searches for the typed name when no valid point
 * has been entered yet.
 */
private fun chooseOnMap(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    labelInput: MutableState<String>,
    latitudeInput: MutableState<String>,
    longitudeInput: MutableState<String>,
) {
    // Validation runs on the three typed texts. Only a Ready outcome carries a parsed latitude and
    // longitude; any other outcome leaves ready null and falls through to the name search or the
    // notice.
    val opened =
        LocationManagerValidation.validate(
            labelText(labelInput),
            latitudeText(latitudeInput),
            longitudeText(longitudeInput),
        )
    val ready = opened as? LocationManagerValidation.Outcome.Ready
    // Trimmed, so a label made only of spaces counts as empty and, without a valid point, leads to
    // the notice instead of a search.
    val named = labelText(labelInput).trim()
    val request =
        if (ready != null) {
            // For a Ready outcome of 51.5 and -0.12 with the name "Home", the request becomes
            // geo:51.5,-0.12?q=51.5,-0.12(Home). The name is URI-encoded so spaces or parentheses
            // inside it cannot break the query.
            val pin =
                if (named.isEmpty()) "${ready.latitude},${ready.longitude}"
                else "${ready.latitude},${ready.longitude}(${Uri.encode(named)})"
            Uri.parse("geo:${ready.latitude},${ready.longitude}?q=$pin")
        } else if (named.isNotEmpty()) {
            // Nothing valid is typed yet, so search by name instead of opening on nothing.
            Uri.parse("geo:0,0?q=${Uri.encode(named)}")
        } else {
            // With neither a valid point nor a name, the user gets a notice and no intent is
            // launched.
            TronConsoleNotifier.notify(
                context,
                "Give the place a name first, then choose it on the map.",
            )
            return
        }
    try {
        // Any result comes back through the launcher's callback, which the caller registered.
        launcher.launch(Intent(Intent.ACTION_VIEW, request))
    } catch (e: Exception) {
        // Launching throws when no installed app handles ACTION_VIEW for the geo URI. Catching it
        // here keeps the screen open and turns the failure into a notice.
        SafeLog.w(TAG, "The maps app could not be opened", e)
        TronConsoleNotifier.notify(context, "There is no maps app on this phone yet")
    }
}

/**
 * Fills the form with the phone's current location under [presetName], or tells the user
 * why the location could not be read.
 */
private fun useCurrentPlaceAs(
    scope: CoroutineScope,
    context: Context,
    isWorking: MutableState<Boolean>,
    labelInput: MutableState<String>,
    latitudeInput: MutableState<String>,
    longitudeInput: MutableState<String>,
    formProblem: MutableState<String>,
    presetName: String,
) {
    scope.launch {
        // The flag is raised before the read and lowered in the finally block, so it resets after
        // success, failure and cancellation alike.
        setWorking(isWorking, true)
        try {
            // The result holds either a position or a reason why none could be read.
            val position = LocationShareHelper.readCurrentLocationWithReason(context)
            val here = position.position
            if (here == null) {
                // Tell the user which reason kept the location from being read.
                val sentence =
                    when (position.reason) {
                        // Each known reason gets its own sentence. The else branch covers any
                        // other reason the helper returns.
                        LocationShareHelper.Unavailable.PERMISSION_MISSING ->
                            "Allow WhoCaller to use your location, or type the numbers in."
                        LocationShareHelper.Unavailable.LOCATION_OFF ->
                            "Your phone's location is switched off. Turn it on, or type the numbers in."
                        LocationShareHelper.Unavailable.SHARING_PAUSED ->
                            "Location sharing is paused right now. Turn it back on, or type the numbers in."
                        LocationShareHelper.Unavailable.FAILED ->
                            "Your phone could not read where you are just now. Try again in a moment, or type the numbers in."
                        else ->
                            "Your phone has not found where you are yet. Try again in a moment, or type the numbers in."
                    }
                // Shown as a warning, and the form fields are left as they were.
                TronConsoleNotifier.notify(context, sentence, kind = ConsoleNote.Kind.WARNING)
            } else {
                // The label is overwritten with presetName, and both coordinates are written as
                // text through formatCoordinate.
                setLabelText(labelInput, presetName)
                setLatitudeText(latitudeInput, LocationManagerValidation.formatCoordinate(here.latitude))
                setLongitudeText(longitudeInput, LocationManagerValidation.formatCoordinate(here.longitude))
                // Clears any earlier form problem, since the fields now hold freshly filled
                // values.
                setFormProblem(formProblem, null)
                TronConsoleNotifier.notify(context, "$presetName is filled in with where you are now")
            }
        } catch (e: CancellationException) {
            // Rethrown so the coroutine ends as cancelled, instead of the generic catch below
            // reporting it as a failed read.
            throw e
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            // Any other failure is logged and reported with the same sentence used for the FAILED
            // reason.
            SafeLog.w(TAG, "The place could not be read", e)
            TronConsoleNotifier.notify(
                context,
                "Your phone could not read where you are just now. Try again in a moment, or type the numbers in.",
            )
        } finally {
            // Runs on every exit path, including the rethrown cancellation.
            setWorking(isWorking, false)
        }
    }
}

/**
 * Back closes the editor while it is open, and otherwise leaves the screen.
 */
private fun onBackClicked(
    onBack: () -> Unit,
    isEditing: MutableState<Boolean>,
    editing: MutableState<SavedLocation?>,
    labelInput: MutableState<String>,
    latitudeInput: MutableState<String>,
    longitudeInput: MutableState<String>,
    formProblem: MutableState<String>,
) {
    // The editing flag is read through isWorking. When it is true, Back closes the editor and
    // clears the form through closeEditor; otherwise the caller's onBack runs.
    if (isWorking(isEditing)) {
        closeEditor(isEditing, editing, labelInput, latitudeInput, longitudeInput, formProblem)
    } else {
        onBack()
    }
}

/**
 * The bar at the top of the screen, with the title and the back button.
 */
@Composable
private fun LocationManagerTopBar(
    isEditing: Boolean,
    onBack: () -> Unit,
) {
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon tint follows isEditing: gold while editing, the theme primary
                // otherwise.
                TronIcon(
                    Icons.Filled.LocationOn,
                    null,
                    tint = if (isEditing) tronGoldBright else MaterialTheme.colorScheme.primary,
                    size = AppTokens.Icon.md,
                )
                Spacer(modifier = Modifier.width(AppTokens.Spacing.sm))
                // While editing, the title uses a glowing uppercase style; otherwise it is plain
                // bold text in the theme typography.
                if (isEditing) {
                    TronNeonText(
                        text = "LOCATION MANAGER",
                        color = tronText,
                        glowColor = tronGold,
                        style = TronType.displayName.copy(fontSize = 16.sp, letterSpacing = 1.2.sp),
                        glowRadius = 8.dp,
                    )
                } else {
                    Text(
                        "Location Manager",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) { TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
        },
        colors =
            TopAppBarDefaults.topAppBarColors(
                containerColor =
                    if (isEditing) Color.Transparent else MaterialTheme.colorScheme.surface,
            ),
    )
}

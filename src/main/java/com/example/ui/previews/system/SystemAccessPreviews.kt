/*
 * Declares Compose previews for three screens that gate access to the app: the permission gate,
 * the force-update lock and the build-expiry block. Both update screens share one AppUpdateInfo
 * sample. Each also receives a version name equal to the sample's currentVersionName, so both
 * render the same outdated install.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.BuildExpiryBlockScreen
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.ForceUpdateLockScreen
import com.example.ui.screens.PermissionGateScreen
import com.example.util.AppUpdateInfo

/** A concrete update envelope with a newer, mandatory version for the update previews. */
private val sampleUpdateInfo = AppUpdateInfo(
	currentVersionCode = 562,
	currentVersionName = "6.1.0",
	latestVersionCode = 570,
	latestVersionName = "6.2.0",
	downloadUrl = "https://updates.example/app.apk",
	releaseNotes = "Faster call screening, a calmer Family Shield, and a Drive that opens your files straight away.",
	isUpdateAvailable = true,
	isForceUpdate = true,
)

/**
 * The grant callback is empty, so the grant action does nothing in the preview.
 */
@Preview(name = "46 · Permission Gate", showBackground = true)
@Composable
fun PermissionGateScreenPreview() = PreviewTheme {
	PermissionGateScreen(onGrantRequested = {})
}

/**
 * The mandatory force-update envelope: the installed build is below the minimum supported version.
 */
@Preview(name = "79 · Force-Update Lock", showBackground = true)
@Composable
fun ForceUpdateLockScreenPreview() = PreviewTheme {
	ForceUpdateLockScreen(
		updateInfo = sampleUpdateInfo,
		currentVersionName = "6.1.0",
		licenseRevoked = true,
	)
}

/** The build expiry block. */
@Preview(name = "80 · Build Expiry Block", showBackground = true)
@Composable
fun BuildExpiryBlockScreenPreview() = PreviewTheme {
	// Reuses the lock screen's update sample, but passes a fixed expiry message where the lock
	// screen passes a license flag.
	BuildExpiryBlockScreen(
		updateInfo = sampleUpdateInfo,
		currentVersionName = "6.1.0",
		buildExpiryMessage = "This pre-release build has expired. Install the latest version to continue.",
	)
}

/*
 * Holds three composable lambdas that each draw one screen with fixed arguments and empty
 * callbacks, so no real state or navigation is needed.
 */
internal object ComposableSingletonsSystemAccessPreviewsKt {
  /**
   * Both flags are false, and every action callback does nothing.
   */
  internal val permissionGateScreen: @Composable () -> Unit = {
    PermissionGateScreen(
      false,
      false,
      onRequestPermissions = {},
      onOpenSettings = {},
      onContinue = {}
    );
  }
  internal val forceUpdateLockScreen: @Composable () -> Unit = {
    ForceUpdateLockScreen(sampleUpdateInfo);
  }
  internal val buildExpiryBlockScreen: @Composable () -> Unit = {
    BuildExpiryBlockScreen(63L, {});
  }
}

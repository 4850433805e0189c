/*
 * Previews the Drive browser and the SMS placeholder, each wrapped in whocaller_AppTheme nested
 * inside PreviewTheme. The Drive sample agrees with itself: currentPath, each file's parentPath
 * and the joined domain's name are all "Operations". Both files also carry the joined domain's id,
 * so the browser is showing one folder of a domain the user has joined.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.SmsComingSoonScreen
import com.example.ui.screens.WhoCallerDriveScreen

/**
 * ---------------------------  DRIVE & SMS (ADD-ON TILE GATES)  ------------------------------
 *
 * Previews two screens reached from the Add-Ons hub:
 *
 *   * [WhoCallerDriveScreen] — the local file browser, rendered with sample files and one joined
 *     domain.
 *   * [SmsComingSoonScreen] — the placeholder the SMS tile opens.
 */

@Preview(name = "62 · WhoCaller Drive", showBackground = true)
@Composable
fun WhoCallerDriveScreenPreview() = PreviewTheme {
	whocaller_AppTheme {
		// The listed and non-member domain lists are empty, so only a joined domain is supplied.
		// The folder entry uses "-" as its size, while the document has a real size string. Every
		// callback ignores its arguments.
		WhoCallerDriveScreen(
			isLoading = false,
			currentPath = listOf("Operations"),
			currentFiles = listOf(
				DriveFile(id = "preview_file_runbook", domainId = "preview_domain_ops", parentPath = "Operations", filename = "Incident Runbook", description = "Escalation steps for unattended call alerts", fileType = "FOLDER", fileSize = "-"),
				DriveFile(id = "preview_file_roster", domainId = "preview_domain_ops", parentPath = "Operations", filename = "Staff Rota March", description = "Monthly posting roster for reception desks", fileType = "DOCUMENT", fileSize = "248 KB"),
			),
			listedDomains = emptyList(),
			nonMemberDomains = emptyList(),
			joinedDomains = listOf(
				DriveDomain(id = "preview_domain_ops", ownerTenantId = "preview_parent", name = "Operations", description = "Shared operations files for the front desk", password = "preview_only"),
			),
			onCreateDomain = { _, _ -> },
			onJoinDomain = { _, _ -> },
			onKickMember = { _, _ -> },
			onNavigateToFolder = {},
			onNavigateUp = {},
			onPreviewFile = {},
			onDeleteFile = {},
			onUploadFileCallerSim1 = {},
			onUploadFileCallerSim2 = {},
			onUploadFileManual = { _, _, _ -> },
			onShareToInbox = {},
			onBack = {},
		)
	}
}

@Preview(name = "78 · SMS — coming soon", showBackground = true)
@Composable
fun SmsComingSoonScreenPreview() = PreviewTheme {
	whocaller_AppTheme {
		SmsComingSoonScreen(onBack = {})
	}
}
